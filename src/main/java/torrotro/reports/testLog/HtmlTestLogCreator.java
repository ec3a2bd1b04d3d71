/*
 * Turns stored suite and run entries into an HTML test log, rendering each page from a FreeMarker
 * template. `startReport` must run first, because it sets the charset, timestamp and output root
 * that every other method reads. `processSuitePage` and `processRunPage` then each write an
 * `index.html` under `suites/`, plus a JSON sample file beside it. That sample holds the run
 * events decoded into `BEvent` lists, and the method also copies the related script or artifact
 * files into an `artifact` folder next to the page. `endReport` writes the top-level `index.html`
 * that lists every suite and, unless batch mode is on, opens it. The single BPjs scope is shared
 * by the trace codec and the event decoder.
 */
package torrotro.reports.testLog;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.db.DbTraceDecoder;
import torrotro.reports.reporterV2.db.LoggedArtifactsEntry;
import torrotro.reports.reporterV2.db.ScriptRecordEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.util.DateTimeUtils;
import torrotro.util.EnvironmentUtils;
import torrotro.util.ResourceUtils;

/**
 * Simple creator of HTML test log.
 */
public class HtmlTestLogCreator implements TestLogReportCreator {

    /**
     * Name of the folder, created beside a page, into which that page's script and artifact files
     * are copied.
     */
    public static final String ARTIFACT = "artifact";

    private final Configuration ftlCfg;
    private final JsonTraceCodec jsonTraceCodec;
    /**
     * One scope serves both the codec built in the constructor and `DbTraceDecoder`, so events are
     * decoded and encoded against the same JavaScript scope.
     */
    private final ScriptableObject bPjsScope = BPjs.getBPjsScope();

    /**
     * Null until `startReport` runs; every later page write uses this charset for both the writer
     * and the template output encoding.
     */
    private Charset charset;
    /**
     * Captured once in `startReport`, so every page this creator writes shows the same generation
     * time.
     */
    private String timestamp;
    private Path root;

    public HtmlTestLogCreator() {
        ftlCfg = ResourceUtils.createFreeMarkerConfiguration("");
        jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bPjsScope);
    }


    @Override
    public void startReport(Path baseOut, RunOptions options) {
        // `Charset.forName` throws if the configured name is illegal or unsupported, which stops
        // the report before any page is written.
        charset = Charset.forName(options.get(Config.Keys.CHARSET, String.class));
        timestamp = LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER);
        root = baseOut;
    }

    @Override
    @SneakyThrows
    public void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd, List<SingleRunEntry> runs) {
        // For suite 3 this gives `suites/suite-3/index.html`, with the sample at
        // `suites/suite-3/suite-3-sample.json` in the same folder.
        Path pagePath = pathForSuitePage(suite);
        Path samplePath = pagePath.resolveSibling("suite-" + suite.getId() + "-sample.json");
        // The error is already logged by `tryCreateDirectories`, so the suite is skipped silently
        // here.
        if (!tryCreateDirectories(pagePath.getParent())) {
            return;
        }
        List<List<BEvent>> samples = convertRunsToEvents(runs);
        // The sample is written before the page, and the page links to it only by file name.
        jsonTraceCodec.encode(samplePath, samples);
        try (Writer outWrt = Files.newBufferedWriter(pagePath, charset)) {
            // Picks any script record whose headline equals the setup key's pretty name; if none
            // matches, the template receives null.
            ScriptRecordEntry setup = suite.getScriptsRecord().stream()
                    .filter(s -> Config.Keys.SETUP.getPrettyName().equals(s.getHeadline()))
                    .findAny()
                    .orElse(null);
            ScriptRecordEntry teardown = suite.getScriptsRecord().stream()
                    .filter(s -> Config.Keys.TEARDOWN.getPrettyName().equals(s.getHeadline()))
                    .findAny()
                    .orElse(null);

            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogSuitePage.ftl");
            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("suite", suite);
            variables.put("suiteMd", suiteMd);
            variables.put("start", DateTimeUtils.format(suite.getStartTime()));
            variables.put("runCount", runs.size());
            variables.put("runs", runs);
            variables.put("setupScript", setup);
            variables.put("teardownScript", teardown);
            variables.put("timestamp", timestamp);
            variables.put("modelName", suite.getProjectName());

            // Only the file name is passed, so the link resolves relative to the page, which
            // shares the sample's folder.
            variables.put("download", samplePath.getFileName());
            variables.put("offline", options.get(Config.Keys.LOGS_OFFLINE, Boolean.class));

            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            // Keeps the encoding the template declares in line with the charset the writer uses.
            env.setOutputEncoding(charset.name());
            env.process();
            //copy the artifacts file
            List<Path> scriptsRecordsOutput = Stream.of(setup, teardown)
                    .filter(Objects::nonNull)
                    .map(ScriptRecordEntry::getPath)
                    .collect(Collectors.toList());
            // A suite page copies only its setup and teardown scripts; nulls are dropped before
            // the paths are collected.
            copyArtifactsFiles(pagePath, scriptsRecordsOutput);
        } catch (IOException ioe) {
            // I/O and template errors are logged rather than rethrown, so one failing page does
            // not stop the remaining pages.
            Main.log.error("Error writing file").logError(ioe);
            Main.log.log(AdaptiveOut.Level.Fine, ioe);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template").logError(ex);
            Main.log.log(AdaptiveOut.Level.Fine, ex);
        }
    }

    @Override
    @SneakyThrows
    public void processRunPage(RunOptions options, SingleRunEntry sre) {
        Path pagePath = pathForRunPage(sre);
        // For run 7 the sample is `run-7-sample.json`, beside `runs/run-7/index.html`.
        Path samplePath = pagePath.resolveSibling("run-" + sre.getId() + "-sample.json");
        if (!tryCreateDirectories(pagePath.getParent())) {
            return;
        }
        // The single run is wrapped in a list, so the run sample has the same list-of-traces shape
        // as a suite sample.
        List<List<BEvent>> samples = convertRunsToEvents(sre);
        Main.log.fine("test id: " + sre.getId());
        jsonTraceCodec.encode(samplePath, samples);
        try (Writer outWrt = Files.newBufferedWriter(pagePath, charset)) {

            ScriptRecordEntry before = sre.getScriptsRecord()
                    .stream()
                    .filter(s -> Config.Keys.BEFORE_TEST.getPrettyName().equals(s.getHeadline()))
                    .findFirst().orElse(null);

            // Records headed either after-success or after-failure qualify; when several match,
            // the first in record order is used.
            ScriptRecordEntry after = sre.getScriptsRecord().stream()
                    .filter(s -> Config.Keys.AFTER_SUCCESS.getPrettyName().equals(s.getHeadline())
                            || Config.Keys.AFTER_FAILURE.getPrettyName().equals(s.getHeadline()))
                    .findFirst()
                    .orElse(null);

            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogRunPage.ftl");
            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("run", sre);
            variables.put("beforeTest", before);
            variables.put("allEvents", sre.getEvents());
            variables.put("afterTest", after);
            variables.put("start", DateTimeUtils.format(sre.getStartTime()));
            variables.put("duration", DateTimeUtils.format(sre.getDuration()));
            variables.put("result", sre.getResult());
            variables.put("timestamp", timestamp);
            variables.put("download", samplePath.getFileName());
            variables.put("offline", options.get(Config.Keys.LOGS_OFFLINE, Boolean.class));

            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();

            //copy the artifacts file
            List<Path> artifacts = sre.getEvents().stream()
                    .filter(event -> event.getActuations() != null)
                    .flatMap(event -> event.getActuations().stream())
                    .filter(actuation -> actuation.getArtifactsEntries() != null)
                    .flatMap(actuation -> actuation.getArtifactsEntries().stream())
                    .map(LoggedArtifactsEntry::getPath)
                    .collect(Collectors.toList());
            // Artifact paths come from every actuation of every event, skipping events with no
            // actuation list and actuations with no artifact list.
            copyArtifactsFiles(pagePath, artifacts);
            //also copy the scripts files
            List<Path> scriptsRecordsOutput = sre.getScriptsRecord().stream()
                    .map(ScriptRecordEntry::getPath)
                    .collect(Collectors.toList());
            // Unlike the suite page, every script record of the run is copied here, not just the
            // before and after scripts.
            copyArtifactsFiles(pagePath, scriptsRecordsOutput);
        } catch (IOException ioe) {
            Main.log.error("Error writing file").logError(ioe);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template").logError(ex);
        }
    }

    /**
     * The `artifact` folder is created only when there is something to copy; null paths in the
     * list are skipped, and the `true` flag keeps each file's modification date.
     */
    private static void copyArtifactsFiles(Path pagePath, List<Path> paths) throws IOException {
        if (paths.isEmpty()) {
            return;
        }
        Path scriptDir = pagePath.getParent().resolve(ARTIFACT);
        if (!Files.exists(scriptDir)) {
            Files.createDirectories(scriptDir);
        }
        for (Path path : paths) {
            if (path != null) {
                FileUtils.copyFileToDirectory(path.toFile().getAbsoluteFile(), scriptDir.toFile(), true);
            }
        }
    }

    /**
     * Lets a single run share the list-based decoder.
     */
    private List<List<BEvent>> convertRunsToEvents(SingleRunEntry runEntry) {
        List<SingleRunEntry> runEntries = new ArrayList<>();
        runEntries.add(runEntry);
        return convertRunsToEvents(runEntries);
    }

    /**
     * Decoding runs inside a Rhino context that try-with-resources closes. A run that fails to
     * decode is logged and left out, so the result can be shorter than the input and its positions
     * then no longer match the run order.
     */
    @SneakyThrows
    private List<List<BEvent>> convertRunsToEvents(List<SingleRunEntry> runEntries) {
        ArrayList<List<BEvent>> runList = new ArrayList<>();

        try (Context context = BPjs.enterRhinoContext()) {
            runEntries.forEach(runEntry -> {
                try {
                    List<BEvent> bEvents = DbTraceDecoder.convertToEvents(runEntry.getEvents(), bPjsScope);
                    runList.add(bEvents);
                } catch (TorrotroException ex) {
                    Main.log.error(String.format("Error creating single test run :%d sample.", runEntry.getId())).logError(ex);
                }
            });
        }
        return runList;
    }

    @Override
    @SneakyThrows
    public void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata, RunOptions options) {
        Path indexPath = root.resolve("index.html");
        // Rows are sorted by suite id, so ids 5 and 2 become rows 2 then 5; the `suites` variable
        // keeps the caller's order.
        JSONArray suitesJson = new JSONArray(suites.stream()
                .sorted(Comparator.comparing(SuiteRunEntry::getId))
                .map(SuiteRunEntry::toJson)
                .toArray());

        HashMap<Object, Object> suiteMdStr = new HashMap<>();
        // Keys become strings, for example 3 becomes "3", so the template can look up metadata by
        // string key.
        suiteMetadata.forEach((key, value) -> suiteMdStr.put(Integer.toString(key), value));

        // Uses the project name of any suite; with no suites it falls back to the last path
        // segment, so `/work/demo/.` normalizes to `/work/demo` and yields `demo`.
        String projectName = suites.stream()
                .findAny()
                .map(SuiteRunEntry::getProjectName)
                .orElse(options.getProjectPath().normalize().getFileName().toString());

        try (Writer outWrt = Files.newBufferedWriter(indexPath, charset)) {
            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogProjectPage.ftl");
            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("rowsJson", suitesJson);
            variables.put("suites", suites);
            variables.put("suiteMds", suiteMdStr);
            variables.put("timestamp", timestamp);
            variables.put("modelName", projectName);
            variables.put("modelPath", options.getProjectPath().toAbsolutePath().toString());
            variables.put("offline", options.get(Config.Keys.LOGS_OFFLINE, Boolean.class));

            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();
            Main.log.info("Test Log Report is ready at: " +
                    root.resolve("index.html").toAbsolutePath().normalize());
        } catch (IOException ioe) {
            Main.log.error("Error writing file").logError(ioe);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template").logError(ex);
        }
        // Opening runs even if writing the index failed; in batch mode nothing is opened, and null
        // is passed as the viewer when none is configured.
        boolean autoOpenFile = !options.get(Config.Keys.BATCH_MODE, boolean.class);
        if (autoOpenFile) {
            String outputBrowser = options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
            EnvironmentUtils.openFile(indexPath, outputBrowser);
        }
    }

    /**
     * Nests run pages under their suite's folder, giving
     * `suites/suite-<suiteRunId>/runs/run-<id>/index.html`.
     */
    Path pathForRunPage(SingleRunEntry sre) {
        return root.resolve("suites")
                .resolve("suite-" + sre.getSuiteRunId())
                .resolve("runs")
                .resolve("run-" + sre.getId())
                .resolve("index.html");
    }

    Path pathForSuitePage(SuiteRunEntry sre) {
        return root.resolve("suites").resolve("suite-" + sre.getId()).resolve("index.html");
    }

    /**
     * Returns false after logging the failure, and callers then skip that page.
     */
    private boolean tryCreateDirectories(Path p) {
        try {
            if (!Files.exists(p)) {
                Files.createDirectories(p);
            }
            return true;
        } catch (IOException ioe) {
            Main.log.error("Error creating directory '" + p.toAbsolutePath() + "'").logError(ioe);
            return false;
        }
    }
}
