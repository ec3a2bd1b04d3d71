/*
 * Holds the ActuationResult of one execution in a mutable field that ActuationSummary and
 * ScriptSummary build on.
 */
package torrotro.reports;

public class ExecutionSummary {

    private ActuationResult result;

    public ExecutionSummary(ActuationResult result) {
        this.result = result;
    }

    public ActuationResult getResult() {
        return result;
    }

    public void setResult(ActuationResult result) {
        this.result = result;
    }




}
