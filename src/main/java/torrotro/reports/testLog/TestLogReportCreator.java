package torrotro.reports.testLog;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;

/**
 * Writes one format of the test log. {@link TestLogCreator} calls {@link #startReport} once, then
 * {@link #processSuitePage} for each stored suite followed by {@link #processRunPage} for each of
 * its runs, and finally {@link #endReport}.
 */
public interface TestLogReportCreator {

    /**
     * @param baseOut the directory the report is written to.
     */
    void startReport(Path baseOut, RunOptions options);

    /**
     * suiteMd carries the suite's run count and its counts by result.
     */
    void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd, List<SingleRunEntry> runs);

    void processRunPage(RunOptions options, SingleRunEntry run);

    /**
     * @param suiteMetadata the suites' metadata, by suite id.
     */
    void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata, RunOptions options);
}
