/*
 * Lists the supported Selenium browsers and looks them up by name.
 */
package torrotro.configs;

import java.util.Arrays;

public enum SeleniumBrowserTypes {
	chrome,
	firefox,
	edge,
	safari;

	/**
	 * The match ignores case, so "Chrome" returns chrome, and an unknown name throws
	 * IllegalArgumentException.
	 */
	public static SeleniumBrowserTypes getEnum(String name) {
		return Arrays.stream(values()).filter((SeleniumBrowserTypes e) -> name.equalsIgnoreCase(e.toString()))
				.findFirst().orElseThrow(() -> new IllegalArgumentException(name + " is not valid selenium browser."));
	}

}
