package torrotro.libraries.runtimevalues;

import org.mozilla.javascript.ScriptableObject;

import torrotro.runmodes.TestExecutionMode;

/** Helper class to make direct access to runtime values persistence using java code to load and store objects (RTV only strings)
 *
 */
public class RuntimeTool {


    /**
     * Evaluates runtime-value references in the key, and in the value when it is a String or
     * ScriptableObject, before storing. Other values are stored unchanged.
     */
    public static void set(String key, Object value) {
        key = TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(key);
        value = value instanceof String ? TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues((String) value) : value instanceof ScriptableObject
            ? TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues((ScriptableObject) value) : value;
        TestExecutionMode.getRunTimeValueManager().updateRuntimeVariables(key, value);
    }

    public static Object get(String key) {
        return TestExecutionMode.getRunTimeValueManager().getRuntimeVariables(key);
    }

}
