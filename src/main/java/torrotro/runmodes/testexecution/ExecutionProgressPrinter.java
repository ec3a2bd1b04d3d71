/*
 * Listens to the b-program runner and turns its lifecycle callbacks into log lines: start,
 * super-steps and failed assertions at info level, b-thread changes and start or end at fine
 * level, and halts as warnings. Event selection produces no output here. A runner error is logged
 * and then rethrown, ending the run as a test failure.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import torrotro.Main;
import torrotro.runmodes.TestExecutionMode;

public class ExecutionProgressPrinter implements BProgramRunnerListener {

    private final TestExecutionMode testExecutionMode;

    public ExecutionProgressPrinter(TestExecutionMode testExecutionMode){
        this.testExecutionMode = testExecutionMode;
    }

    @Override
    public void starting(BProgram bprog) {
        Main.log.fine("B-program starting");
    }

    @Override
    public void started(BProgram bp) {
        Main.log.info("B-program started");
    }

    @Override
    public void superstepDone(BProgram bp) {
        Main.log.info("Super-step done");
    }

    @Override
    public void eventSelected(BProgram bp, BEvent theEvent) { }
    @Override
    public void ended(BProgram bp) {
        Main.log.fine("B-program ended");
    }

    @Override
    public void assertionFailed(BProgram bp, SafetyViolationTag theFailedAssertion) {
        // Only the violation message is logged, not which b-thread raised it.
        Main.log.info("Assertion failed: " + theFailedAssertion.getMessage());
    }

    @Override
    public void bthreadAdded(BProgram bp, BThreadSyncSnapshot theBThread) {
        Main.log.fine("Added b-thread: " + theBThread.getName());
    }

    @Override
    public void bthreadRemoved(BProgram bp, BThreadSyncSnapshot theBThread) {
        Main.log.fine("Removed b-thread: " + theBThread.getName());
    }

    @Override
    public void bthreadDone(BProgram bp, BThreadSyncSnapshot theBThread) {
        Main.log.fine("Completed b-thread: " + theBThread.getName());
    }

    @Override
    public void error(BProgram bp, Exception ex) {
        Main.log.error(ex.getMessage());
        // The short message comes first, then the full error through logError.
        Main.log.logError(ex);

        // Rethrowing carries the failure out of the listener, keeping the original exception as
        // the cause.
        throw new RuntimeException("Test Fail", ex);
    }

    @Override
    public void halted(BProgram bp) {
        Main.log.warn("B-program halted");
    }
}
