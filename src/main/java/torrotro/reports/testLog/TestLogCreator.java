/*
 * Builds the test log report by reading every stored suite and run from a SQLite storage driver
 * and passing them to the creators chosen for the requested output formats. Each creator gets
 * `startReport` first. Then, suite by suite, it gets `processSuitePage` followed by
 * `processRunPage` for each run of that suite. Last, each creator gets one `endReport` call with
 * all suites and the collected metadata. The driver is opened at the start of each `createReport`
 * call and closed when the call ends.
 */
package torrotro.reports.testLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;

/**
 * Generates a test log report from the database.
 *
 */
public class TestLogCreator {

    /**
     * Set only inside `createReport`; the page generators read it, so they work only during that
     * call.
     */
    private StorageDriver storageDriver;

    /**
     * Create the test log report.
     *
     * @param options project options.
     * @throws TorrotroException if there is a failure.
     */
    public void createReport(RunOptions options) throws TorrotroException {
        this.storageDriver = new SqliteStorageDriver(options);
        try {
            Path defaultOutputFolder = options.getLocation(RunOptions.ProjectLocation.Reports);
            // A destination given in the options overrides the project's default reports location.
            Path outDir = options.getDestination().orElse(defaultOutputFolder).normalize();
            Main.log.info("Generating report in " + outDir.toAbsolutePath().normalize());
            // If this directory cannot be created, the `IOException` path logs the error and halts
            // with the I/O exit code.
            Files.createDirectories(outDir);
            Set<TestLogReportCreator> tdc = createCreators(options);
            // Every creator gets its output root before any page is generated.
            tdc.forEach(c -> c.startReport(outDir, options));
            generateSuitesPages(options, tdc);
            Main.log.info("Done creating TestLog report");
        } catch (IOException ex) {
            Main.log.error("Error creating report directory").logError(ex);
            Main.halt(ExitCode.IOError);
        } finally {
            // Closed in `finally`, so the driver is released even when an exception escapes.
            storageDriver.close();
        }
    }

    private void generateSuitesPages(RunOptions options, Set<TestLogReportCreator> tdc) {
        List<SuiteRunEntry> suites = storageDriver.getAllSuites();

        Map<Integer, SuiteRunMetadata> mdMap = new HashMap<>();

        for (SuiteRunEntry suite : suites) {
            SuiteRunMetadata md = storageDriver.getSuiteRunMd(suite.getId());
            // Each run listed for the suite is reloaded by id through `getFullRun`, and the
            // creators receive those reloaded entries for both the suite page and the run pages.
            List<SingleRunEntry> runsInSuite = storageDriver.getAllRuns(suite.getId())
                    .stream()
                    .map(run -> storageDriver.getFullRun(run.getId()))
                    .collect(Collectors.toList());

            tdc.forEach(c -> c.processSuitePage(options, suite, md, runsInSuite));

            generateRunsPages(options, tdc, runsInSuite);

            // The map is keyed by the metadata's own id and is handed to `endReport` once every
            // suite has been processed.
            mdMap.put(md.getId(), md);
        }
        tdc.forEach(c -> c.endReport(suites, mdMap, options));
    }

    private void generateRunsPages(RunOptions options, Set<TestLogReportCreator> tdc, List<SingleRunEntry> allSingleRuns) {
        for (SingleRunEntry run : allSingleRuns) {
            tdc.forEach(c -> c.processRunPage(options, run));
        }
    }

    private Set<TestLogReportCreator> createCreators(RunOptions options) {
        // With no formats listed, HTML alone is produced. Otherwise each name is lowercased, so
        // "HTML" matches. PDF and Excel only log a warning and any other name is ignored, so the
        // set can end up empty and no pages are written at all.
        if (options.getOutputFormats().isEmpty()) {
            return Collections.singleton(new HtmlTestLogCreator());
        } else {
            Set<TestLogReportCreator> retVal = new HashSet<>();
            for (String format : options.getOutputFormats()) {
                String lowerFormat = format.toLowerCase();
                switch (lowerFormat) {
                    case "html":
                        retVal.add(new HtmlTestLogCreator());
                        break;
                    case "pdf":
                        Main.log.warn("PDF format not supported yet");
                        break;
                    case "excel":
                    case "xls":
                    case "xlsx":
                        Main.log.warn("Excel format not supported yet");
                        break;
                }
            }
            return retVal;
        }
    }
}
