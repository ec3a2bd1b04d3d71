/*
 * Random search for a suite: shuffles the runs, takes the first ones as a suite, ranks it, keeps
 * the highest-ranked over a number of tries, and records their mean rank.
 */
package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * Ranks a number of random suites and keeps the best one.
 */
public class BruteForceOptimizer implements OptimizerInterface {

    /** Filled by {@link #optimize}: the average rank of the random suites it tried. */
    public static class Statistics {
        public double average;
    }

    private final int iterations;
    private final Statistics statistics;
    private final Random random = new Random();

    public BruteForceOptimizer(int iterations, Statistics statistics) {
        this.iterations = iterations;
        this.statistics = statistics;
    }

    @Override
    public Set<List<BEvent>> optimize(Set<List<BEvent>> runs, int suiteSize, ToDoubleFunction<Set<List<BEvent>>> rank) {
        List<List<BEvent>> pool = new ArrayList<>(runs);
        // Clamps the size to 0 through the number of runs, e.g. suiteSize 10 with 4 runs gives 4.
        int size = Math.max(0, Math.min(suiteSize, pool.size()));
        // When the suite must hold every run, each shuffle gives the same set, so one try does.
        // Otherwise at least one try runs, even with zero iterations.
        int tries = (size == pool.size()) ? 1 : Math.max(1, iterations);
        Set<List<BEvent>> best = null;
        double bestRank = Double.NEGATIVE_INFINITY;
        double sum = 0;
        for (int i = 0; i < tries; i++) {
            Collections.shuffle(pool, random);
            Set<List<BEvent>> suite = new LinkedHashSet<>(pool.subList(0, size));
            double r = rank.applyAsDouble(suite);
            sum += r;
            // Only a strictly higher rank replaces the best, so ties keep the earlier suite.
            if (best == null || r > bestRank) {
                best = suite;
                bestRank = r;
            }
        }
        statistics.average = sum / tries;
        return best;
    }

}
