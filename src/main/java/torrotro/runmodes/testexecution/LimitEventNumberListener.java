/*
 * Counts the events the runner selects and halts the runner once the count reaches maxDepth. The
 * counter is only ever incremented, so one instance caps the events of one runner's run.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.concurrent.atomic.AtomicInteger;

import torrotro.Main;
import torrotro.configs.Config;

public class LimitEventNumberListener extends BProgramRunnerListenerAdapter {

    private final Integer maxDepth;
    private final BProgramRunner runner;
    /**
     * The atomic increment-and-read keeps counts from being lost if events are reported
     * concurrently.
     */
    private final AtomicInteger currentDepth = new AtomicInteger(0);

    public LimitEventNumberListener(int maxDepth, BProgramRunner runner) {
        super();
        this.maxDepth = maxDepth;
        this.runner = runner;
    }

    @Override
    public void eventSelected(BProgram bp, BEvent theEvent) {
        // Because the check is >=, a maxDepth of 3 halts on the third selected event. A maxDepth
        // of 0 or less halts on the first.
        if (currentDepth.incrementAndGet() >= maxDepth) {
            Main.log.info("Stopping test scenario after hitting max depth limit of " + maxDepth + ". To increase maximum depth, use --max-depth run parameter, or the " + Config.Keys.MAX_LENGTH.getLabel() + " configuration key");
            runner.halt();
        }
    }
}
