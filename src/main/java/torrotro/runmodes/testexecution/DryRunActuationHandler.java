/*
 * Replaces actuation in dry runs: each selected event is reported as selected and then as skipped,
 * no actuator runs and no eventCompleted is sent, and a single log line notes the skipping.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import torrotro.Main;
import torrotro.reports.reporterV2.SuiteExecutionReporter;

public class DryRunActuationHandler extends ActuationHandler {

    /**
     * Set after the first event, so the dry-mode message is logged once per handler.
     */
    private boolean isDryModeMessagePrinted = false;

    public DryRunActuationHandler(SuiteExecutionReporter suiteExecutionReporter) {
        super(suiteExecutionReporter);
    }

    @Override
    public void eventSelected(BProgram bProgram, BEvent bEvent) {
        getSuiteExecutionReporter().eventSelected(bProgram.getGlobalScope(), bEvent);
        if (!isDryModeMessagePrinted) {
            Main.log.info("Dry mode, skipping actuation");
            isDryModeMessagePrinted = true;

        }
        getSuiteExecutionReporter().actuationSkipped(bEvent);
    }
}
