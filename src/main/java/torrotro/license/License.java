package torrotro.license;

import java.util.Map;

/**
 * The licence's content, as read by {@link LicenseLoader}.
 */
public class License {

	/**
	 * Kept as passed in, not copied.
	 */
	private final Map<String, Object> values;

	public License(Map<String, Object> values) {
		this.values = values;
	}
}
