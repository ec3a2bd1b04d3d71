package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.ArrayList;
import java.util.List;

import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.reports.reporterV2.SuiteExecutionReporter;

/**
 * Listens to the events a b-program selects during a test and passes them to the actuators.
 * Once a test has failed, the handler is in "failed test mode": subclasses skip the actuation
 * of the remaining events.
 */
public abstract class ActuationHandler extends BProgramRunnerListenerAdapter {

    private final SuiteExecutionReporter suiteExecutionReporter;
    /**
     * Actuators are set up and cleaned in the order they were added.
     */
    private final List<Actuator> actuators = new ArrayList<>();
    private boolean failedTestMode = false;

    protected ActuationHandler(SuiteExecutionReporter suiteExecutionReporter) {
        this.suiteExecutionReporter = suiteExecutionReporter;
    }

    public SuiteExecutionReporter getSuiteExecutionReporter() {
        return suiteExecutionReporter;
    }

    public void addActuator(Actuator actuator) {
        actuators.add(actuator);
    }

    public List<Actuator> getActuators() {
        // Returns the handler's own list, so changes to it change which actuators run.
        return actuators;
    }

    /**
     * Prepares the handler and its actuators for a new test; leaves failed test mode.
     *
     * @throws TorrotroException if an actuator could not be set up.
     */
    public void setup(RunOptions options) throws TorrotroException {
        // Failed test mode is left first, so a new test starts with actuation on even if setup
        // then throws.
        failedTestMode = false;
        // The reporter is prepared before any actuator is set up.
        suiteExecutionReporter.setupActuator();
        for (Actuator actuator : actuators) {
            // An actuator that returns no summary counts as OK.
            ActuationSummary summary = actuator.setup(options).orElse(ActuationSummary.ok());
            // The first failing actuator stops setup, and the actuators after it are not set up.
            if (summary.notOk()) {
                throw new TorrotroException(String.format("Setting up %s failed: %s",
                        actuator.getClass().getSimpleName(), summary.getResult().getMessage()));
            }
        }
    }

    /** Lets every actuator release what it holds at the end of a test. */
    public void clean() {
        // Does not reset failed test mode; only setup does.
        actuators.forEach(Actuator::clean);
    }

    public void setFailedTestMode(boolean failedTestMode) {
        this.failedTestMode = failedTestMode;
    }

    public boolean isFailedTestMode() {
        return failedTestMode;
    }

    /**
     * Implementations should check isFailedTestMode to skip actuation after a failure.
     */
    @Override
    public abstract void eventSelected(BProgram bProgram, BEvent bEvent);
}
