package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * Picks, out of a set of runs, a test suite of a given size that ranks as high as it can.
 */
public interface OptimizerInterface {

    /**
     * @param runs      the runs to choose from
     * @param suiteSize the number of runs in the suite
     * @param rank      ranks a suite; higher is better
     * @return the best suite found, of {@code suiteSize} runs (all the runs when there are no more)
     */
    Set<List<BEvent>> optimize(Set<List<BEvent>> runs, int suiteSize, ToDoubleFunction<Set<List<BEvent>>> rank);

}
