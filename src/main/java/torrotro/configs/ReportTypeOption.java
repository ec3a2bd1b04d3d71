/*
 * Names the report kinds, printed in lower case, and maps a case-insensitive name onto one,
 * falling back to TestLog.
 */
package torrotro.configs;

import java.util.Arrays;

public enum ReportTypeOption {
	
	GoNoGo,
	TestLog;
	
	@Override
	public String toString() {
		return name().toLowerCase();
	}
	
	public static ReportTypeOption getEnum(String name) {
		return Arrays.stream(ReportTypeOption.values())
		.filter(e -> name.equalsIgnoreCase(e.toString()))
		.findFirst()
		.orElse(ReportTypeOption.TestLog);
	}
}
