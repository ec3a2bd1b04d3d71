/*
 * Executes runtime-value events from the behavioral program, where the event's data object carries
 * a type that selects storing a value, running a script callback or checking a predicate. Strings
 * and script objects taken from the event are first expanded through the shared runtime value
 * manager reached via TestExecutionMode, so placeholders resolve against values stored by earlier
 * events. Store and run report ok, the check branch turns the predicate's boolean into success or
 * fail, and a non-boolean predicate result becomes an error.
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Objects;
import java.util.Optional;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;
import torrotro.runmodes.TestExecutionMode;

public class RuntimeValueActuator implements Actuator {
    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
        // Events of other libraries return empty so that another actuator can handle them.
        if (!RuntimeValuesLibrary.isRuntimeValuesEvent(event)) {
            return Optional.empty();
        }
        // The cast cannot fail here, because isRuntimeValuesEvent only accepts NativeObject data.
        NativeObject data = (NativeObject) event.getData();
        Object type = data.get("type");
        ActuationSummary result;
        if ("store".equals(type)) {
            String name = data.get("name").toString();
            // The key itself is expanded too, so a name built from placeholders is stored under
            // its resolved text.
            name = evaluateRtvVariable(name).toString();
            Object value = data.get("value");
            value = evaluateRtvVariable(value);
            TestExecutionMode.getRunTimeValueManager().updateRuntimeVariables(name, value);
            result = ActuationSummary.ok();
        } else if ("run".equals(type)) {
            NativeFunction runFunction = (NativeFunction) data.get("runFunction");
            // The callback gets a fresh RuntimeTool as its only argument, whose static set and get
            // reach the same manager, and its return value is ignored.
            runFunction.call(Context.getCurrentContext(), bp.getGlobalScope(), runFunction, new Object[]{new RuntimeTool()});
            result = ActuationSummary.ok();
        } else {

            // Any type other than store or run is handled as a comparison of v1 and v2.
            Object v1 = data.get("v1");
            v1 = evaluateRtvVariable(v1);
            Object v2 = data.get("v2");
            v2 = evaluateRtvVariable(v2);

            Object predicate = data.get("predicate");
            if (predicate instanceof NativeFunction) {
                NativeFunction predicateFunction = (NativeFunction) predicate;

                Object functionResult = predicateFunction
                    .call(Context.getCurrentContext(), bp.getGlobalScope(), predicateFunction, new Object[]{v1, v2});


                // Only a Boolean result counts here, so a script returning 1 or "true" falls
                // through to the error branch.
                if (Objects.equals(functionResult, true)) {
                    result = ActuationSummary.success();
                } else if (Objects.equals(functionResult, false)) {
                    Object errorMessage = data.get("errorMessage");



                    errorMessage = evaluateRtvVariable(errorMessage);
                    result = ActuationSummary.fail(errorMessage.toString());
                } else {
                    // A predicate returning a string, for example, yields "instead it return
                    // String".
                    String resultClass = functionResult != null ? functionResult.getClass().getSimpleName() : "null";
                    result = ActuationSummary.error(
                        new RuntimeException("Predicate should return boolean value, instead it return " + resultClass),
                        "predicate should return boolean value, instead it return " + resultClass);
                }
            } else {
                // A missing or non-function predicate is reported as a failed check, not an error.
                result = ActuationSummary.fail("Fail because predicate is not function");
            }
        }
        return Optional.of(result);
    }

    /**
     * Text and script objects are expanded through the manager, and every other value passes
     * through unchanged.
     */
    private static Object evaluateRtvVariable(Object value) {
        return value instanceof CharSequence ? TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(value.toString())
            : value instanceof ScriptableObject ? TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues((ScriptableObject) value) : value;
    }

    @Override
    public void clean() {
    }
}
