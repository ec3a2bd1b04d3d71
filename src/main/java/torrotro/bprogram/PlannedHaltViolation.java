package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;

/**
 * A trace that ended because the model halted it on purpose. Verification does not report it as a failure.
 */
public class PlannedHaltViolation extends Violation {

    public PlannedHaltViolation(ExecutionTrace aTrace) {
        super(aTrace);
    }

    @Override
    public String decsribe() {
        // Adds the trace's last event when there is one. An empty trace gives just "Planned halt".
        return "Planned halt"
                + getCounterExampleTrace().getLastEvent().map(e -> " after event " + e.getName()).orElse("");
    }

}
