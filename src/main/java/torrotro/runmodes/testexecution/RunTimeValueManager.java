/*
 * Holds a private JavaScript scope for runtime variables and evaluates text or objects with @{...}
 * expressions against it through a RuntimeValueEvaluator. The scope's parent is the b-program's
 * global scope, linked on first use, so expressions see both runtime variables and global names.
 * Every public method goes through getScope, so the link exists before any read, write or
 * evaluation.
 */
package torrotro.runmodes.testexecution;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import torrotro.bprogram.TorrotroBProgram;

public class RunTimeValueManager {
    private final Scriptable scope;
    private final Context context;
    private final TorrotroBProgram torrotroBProgram;
    private final RuntimeValueEvaluator runtimeValueEvaluator;

    public RunTimeValueManager(Context context, TorrotroBProgram torrotroBProgram){
        this.context = context;
        this.torrotroBProgram = torrotroBProgram;
        this.scope = new NativeObject();
        this.runtimeValueEvaluator = new RuntimeValueEvaluator();
    }

    /** Lazily attaches the runtime scope to the b-program's global scope. */
    public Scriptable getScope(){
        // Once a parent is set it is never replaced.
        if (scope.getParentScope() == null){
            scope.setParentScope( torrotroBProgram.getGlobalScope());
        }
        return scope;
    }

    public Object evaluateRuntimeValuesObject(String text){
        return runtimeValueEvaluator.evaluateRuntimeValues(text, context, getScope());
    }

    public String evaluateRuntimeValues(String text){
        Object runTimeValue = evaluateRuntimeValuesObject(text);
        // A null result, such as an expression naming an undefined variable, stays null rather
        // than becoming the text "null".
        return runTimeValue != null ? runTimeValue.toString() : null;
    }

    public ScriptableObject evaluateRuntimeValues(ScriptableObject object){
        return runtimeValueEvaluator.evaluateRuntimeValues(object, context, getScope());
    }

    public void updateRuntimeVariables(String key, Object value) {
        // Writes to the runtime scope itself, not the global parent, so the variable shadows a
        // global of the same name in later evaluations.
        getScope().put(key, scope, value);
    }

    public Object getRuntimeVariables(String key) {
        return getScope().get(key, scope);
    }


}
