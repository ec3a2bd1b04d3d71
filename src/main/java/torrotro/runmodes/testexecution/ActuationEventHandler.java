/*
 * Reports each selected b-program event, then runs every inherited actuator on it unless
 * failed-test mode is on. In that mode the event is reported as skipped instead. The first not-ok
 * actuation summary, or any exception, fails the test through the test execution mode and turns
 * failed-test mode on for later events. Every event ends with an eventCompleted report.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.Collectors;

import torrotro.Main;
import torrotro.configs.Config;
import torrotro.reports.ActuationSummary;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.runmodes.TestExecutionMode;

public class ActuationEventHandler extends ActuationHandler {

    private final TestExecutionMode testExecutionMode;
    /**
     * Keeps the skip message to the first skipped event; it is never reset, even after dev mode
     * clears failed-test mode.
     */
    private boolean isFailModeMessagePrinted = false;


    public ActuationEventHandler(SuiteExecutionReporter suiteExecutionReporter, TestExecutionMode testExecutionMode) {
        super(suiteExecutionReporter);
        this.testExecutionMode = testExecutionMode;
    }

    @Override
    public void eventSelected(BProgram bProgram, BEvent bEvent) {
        getSuiteExecutionReporter().eventSelected(bProgram.getGlobalScope(), bEvent);

        ActuationSummary failedActuation = null;

        try {
            // The pause is reached only after an earlier event has already turned failed-test mode
            // on.
            boolean devMode = Main.options.get(Config.Keys.DEV_MODE, boolean.class);
            if (devMode && isFailedTestMode()){
                Main.log.info("Dev-Mode: Test execution paused. Press <enter> to continue.");
                Scanner scanner = new Scanner(System.in);
                scanner.nextLine();
                // Clearing the mode here lets this same event be actuated rather than skipped.
                setFailedTestMode(false);
            }
            if (isFailedTestMode()) {
                // If Failed Test Mode is on then skip actuation logic.
                if (!isFailModeMessagePrinted){
                    Main.log.info("Test Fail Mode, skipping actuation");
                    isFailModeMessagePrinted = true;
                }
                getSuiteExecutionReporter().actuationSkipped(bEvent);
                return;
            }
            // Each actuator's summary is reported as soon as it returns; collecting to a list
            // makes every actuator run even after an earlier one fails.
            List<Optional<ActuationSummary>> results = getActuators()
                    .stream().map(actuator -> {
                        Optional<ActuationSummary> actuatorRecord = actuator.actuate(bProgram, bEvent);
                        actuatorRecord.ifPresent(actuationResult ->
                                getSuiteExecutionReporter().actuationPerformed(bEvent, actuationResult, actuator));
                        return actuatorRecord;
                    })
                    .collect(Collectors.toList());
            failedActuation = findFailures(results);
        } catch (Exception e) { // any exception during actuation fails the test
            // Errors from the option read, the reporter or any actuator all become an error
            // summary.
            failedActuation = ActuationSummary.error(e);
        } finally {
            // Also runs after the early return, where failedActuation is still null, so a skipped
            // event only gets eventCompleted.
            if (failedActuation != null) {
                Main.log.warn(String.format("%s: %s. switching to test fail mode",
                        failedActuation.getResult().getType(), failedActuation.getResult().getMessage()));
                testExecutionMode.failTest(failedActuation);
                setFailedTestMode(true);

            }
            getSuiteExecutionReporter().eventCompleted(bEvent);
        }
    }

    /**
     * Returns the first actuation result that is not ok, or null if all actuations succeeded.
     */
    private ActuationSummary findFailures(List<Optional<ActuationSummary>> results){
        // Actuators that returned empty are ignored; for results [empty, ok, notOk A, notOk B]
        // this yields A.
        return results.stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(ActuationSummary::notOk)
                .findFirst().orElse(null);
    }

}
