package torrotro.testbooks;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.nio.file.Path;
import java.util.List;

import torrotro.configs.RunOptions;

/**
 * Writes a test book in some format. Called once with {@link #startBook}, once per scenario
 * with {@link #processSingleScenario}, and once with {@link #endBook}.
 */
public interface TestBookCreator {

    /**
     * @param ensemble the runs the book describes
     * @param baseOut where the book goes
     * @param options the run's options
     */
    void startBook(List<List<BEvent>> ensemble, Path baseOut, RunOptions options);

    /**
     * @param scenario the scenario the book generator described
     * @param trace the run the scenario was generated from
     * @param options the run's options
     */
    void processSingleScenario(TestBookScenario scenario, List<BEvent> trace, RunOptions options);

    /**
     * Called once, after the last processSingleScenario. Each scenario is given with the ensemble
     * the book began with.
     */
    void endBook(List<TestBookScenario> scenarios, List<List<BEvent>> ensemble, RunOptions options);

    /**
     * @return the file the user should open to read the book.
     */
    Path getTestBookPath();
}
