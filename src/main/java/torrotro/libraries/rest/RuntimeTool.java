/*
 * Static bridge that lets script validation code store and read run-time variables through the
 * run-time value manager.
 */
package torrotro.libraries.rest;

import torrotro.runmodes.TestExecutionMode;

public class RuntimeTool {

	public static void set(String key, Object value) {
		TestExecutionMode.getRunTimeValueManager().updateRuntimeVariables(key, value);
	}

	public static Object get(String key) {
		return TestExecutionMode.getRunTimeValueManager().getRuntimeVariables(key);
	}
}
