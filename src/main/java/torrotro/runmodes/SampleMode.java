/*
 * Samples distinct event traces by running a behavioral program over and over, then writes them to
 * a JSON or an XES file chosen by the output file's extension. The go and createSampleFile methods
 * first set the shared outPath field, and the format handlers then write to it. Each extraction
 * loop builds a fresh program per run inside one Rhino context and adds the logged trace to a
 * HashSet. A loop stops when the set reaches the requested size or when a set number of runs in a
 * row adds nothing new. The JSON path can start from an existing samples file, unless overwriting
 * is requested.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.InMemoryEventLoggingListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.runsourceio.XesEncoder;
import torrotro.util.EquialiableJsonObject;

public class SampleMode implements RunMode {

    /**
     * Resolved under the RunSource location; it serves both as the fallback for the destination
     * option and as the file other commands read.
     */
    public static final String DEFAULT_OUTPUT_NAME = "samples.json";
    /**
     * Assigned by go or createSampleFile before either handel method runs, since both write to it.
     */
    private Path outPath;

    /**
     * Copies NativeObject data into a HashMap so the XES encoder gets a Java map; any exception,
     * such as data of another type, returns the original event unchanged.
     */
    private static BEvent mapDataFieldToHashMap(BEvent event) {
        try {
            return new BEvent(event.name,
                    new HashMap((NativeObject) event.getData()));
        } catch (Exception ex) {
            return event;
        }
    }

    @Override
    public void go(RunOptions opt) throws TorrotroException {
        // Must run before writeSamplesToFile, which reads outPath.
        outPath = getOutPath(opt);
        Main.log.swapStage("SAMPLER");
        Instant start = Instant.now();
        writeSamplesToFile(opt);
        // getSeconds truncates, so a run shorter than one second logs 0.
        Main.log.info(String.format("Duration: %,d seconds.",
                Duration.between(start, Instant.now()).getSeconds()));
        Main.log.info("Sample file: " + outPath);
    }

    public void writeSamplesToFile(RunOptions opt) throws TorrotroException {
        try {
            boolean deletePrevSamples = opt.get(
                    Config.Keys.SAMPLE_OVERWRITE, boolean.class);
            Path defaultOutputPath
                    = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(
                            DEFAULT_OUTPUT_NAME);
            // Receives both the default and the chosen path before anything is written.
            RunMode.handleOutputDirectory(defaultOutputPath, outPath);
            Main.log.fine(String.format(
                    "Writing scenarios to %s.", outPath));
            // This branch only logs; the overwrite flag takes effect in readExistSampleFile, which
            // then ignores an existing file.
            if (deletePrevSamples) {
                Main.log.info(String.format(""
                                + "The content of %s has been overridden due to the --overwrite flag.",
                        outPath));
            } else {
                Main.log.fine(String.format(""
                                + "Adding new scenarios to %s. Run with --overwrite flag if you wish to delete the old scenarios.",
                        outPath));
            }
            int sampleSize = opt.get(Config.Keys.SAMPLE_SIZE, int.class);
            // The suffix check is case-sensitive: "samples.xes" goes to XES, while "out.XES" or
            // "samples.json" goes to JSON.
            if (outPath.getFileName().toString().endsWith("xes")) {
                handelXesFile(opt, sampleSize);
            } else {
                handelJsonFile(opt, sampleSize);
            }

        } catch (TorrotroException | IOException
                | RhinoException | ClassNotFoundException e) {
            // Wraps every listed failure in one exception type and keeps the cause and its
            // message.
            throw new TorrotroException("Error during sampling: " + e.getMessage(), e);
        }
    }

    /**
     * Entry point for other commands: it always writes JSON, and IO or class-loading failures are
     * logged and passed to Main.halt instead of thrown.
     */
    public void createSampleFile(
            RunOptions opt, int sampleSize) throws TorrotroException {
        outPath = getOutPath(opt);
        Main.log.swapStage("SAMPLER");
        try {
            Path defaultOutputPath
                    = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(
                            DEFAULT_OUTPUT_NAME);
            RunMode.handleOutputDirectory(defaultOutputPath, outPath);
            handelJsonFile(opt, sampleSize);
        } catch (IOException | ClassNotFoundException e) {
            Main.log.error("Error during sampling").logError(e);
            Main.halt(ExitCode.ExecutionError);
        }
    }

    private void handelJsonFile(
            RunOptions opt, int sampleSize) throws TorrotroException, IOException, ClassNotFoundException {
        Set<List<EquialiableJsonObject>> samples = extractPathsFromTheModel(
                opt, sampleSize);
        JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec();
        // The ArrayList follows the HashSet's iteration order, not the order in which traces were
        // sampled.
        jsonTraceCodec.writeJsonEvents(outPath, new ArrayList(samples));
        Main.log.info(String.format(
                "Wrote %,d samples to file.", samples.size()));
    }

    private void handelXesFile(RunOptions opt, int sampleSize) throws TorrotroException {
        // XES output is never appended to, so an existing file without the overwrite flag leads to
        // a BadRequest halt before any sampling.
        if (readExistSampleFile(opt)) {
            Main.log.info(String.format(""
                    + "The file %s already exists but adding records of XES file is not supported.\n"
                    + "Use the --delete-previous for deleting this file. Stopping.", outPath));
            Main.halt(ExitCode.BadRequest);
        }
        Set<List<BEvent>> samples = extractPathsFromTheModelXes(opt, sampleSize);

        // Converts each trace's event data only after all sampling is done.
        Set<List<BEvent>> updatedSamplesXes
                = samples.stream().map((test)
                        -> test.stream().map(SampleMode::mapDataFieldToHashMap)
                        .collect(Collectors.toList()))
                .collect(Collectors.toSet());
        XesEncoder.writeEnsemble(outPath, updatedSamplesXes);
    }

    @SneakyThrows
    private Set<List<BEvent>> extractPathsFromTheModelXes(RunOptions options, int sampleSize) {
        Main.log.fine(String.format(
                "Sampling %,d random paths", sampleSize));

        Set<List<BEvent>> samples = new HashSet<>();
        // Counts consecutive runs that added no new trace; any new trace resets it to 0.
        int notGrowingCounter = 0;
        final int notGrowingThreshold
                = options.get(Config.Keys.NOT_GROWING_THRESHOLD, int.class);
        TorrotroBProgramBuilder torrotroBProgramBuilder
                = new TorrotroBProgramBuilder(options);
        boolean firstRun = true;
        try (Context ctxt = BPjs.enterRhinoContext();) {
            // With sampleSize 100 and a threshold of 10, a model that has only 7 distinct traces
            // ends the loop after 10 duplicate runs in a row, with 7 samples.
            while (samples.size() < sampleSize
                    && notGrowingCounter < notGrowingThreshold) {
                TorrotroBProgram bprog = Main.setupBProgram(options,
                        torrotroBProgramBuilder, firstRun);
                firstRun = false;
                BProgramRunner runner = new BProgramRunner(bprog);
                InMemoryEventLoggingListener eventLogger
                        = runner.addListener(getaListener(options));
                runner.run();
                // List equality treats the same events in the same order as a duplicate, which add
                // rejects.
                boolean newTraceAdded
                        = samples.add(eventLogger.getEvents());
                if (newTraceAdded) {
                    notGrowingCounter = 0;
                } else {
                    notGrowingCounter++;
                }
            }
        }
        return samples;
    }

    @SneakyThrows
    private Set<List<EquialiableJsonObject>> extractPathsFromTheModel(
            RunOptions options, int sampleSize) {

        Main.log.info(String.format("Sampling %d random paths", sampleSize));

        TorrotroBProgramBuilder torrotroBProgramBuilder
                = new TorrotroBProgramBuilder(options);
        boolean firstRun = true;

        Set<List<EquialiableJsonObject>> jsonBEvents = new HashSet<>();

        // An existing file seeds the set, and its traces count toward sampleSize: with 80 stored
        // traces and sampleSize 100, sampling stops once the set holds 100.
        if (readExistSampleFile(options)) {
            //seems that we need the setup even if the file exist.
            TorrotroBProgram bprog = Main.setupBProgram(
                    options, torrotroBProgramBuilder);
            bprog.setup();
            jsonBEvents
                    = JsonTraceCodec.getJsonEvents(getOutPath(options));
        }

        int notGrowingCounter = 0;
        final int notGrowingThreshold
                = options.get(Config.Keys.NOT_GROWING_THRESHOLD, int.class);

        try (Context ctxt = BPjs.enterRhinoContext();) {
            while (jsonBEvents.size() < sampleSize
                    && notGrowingCounter < notGrowingThreshold) {

                TorrotroBProgram bprog = Main.setupBProgram(options,
                        torrotroBProgramBuilder, firstRun);
                firstRun = false;

                // Read on each iteration; a value of 0 or less leaves runs unbounded.
                final int maxLength = options.get(
                        Config.Keys.MAX_LENGTH.getLabel(), Integer.class);

                BProgramRunner runner = new BProgramRunner(bprog);

                InMemoryEventLoggingListener eventLogger
                        = runner.addListener(new InMemoryEventLoggingListener());

                if (maxLength > 0) {
                    // A new listener, and so a new counter at 0, is made for each run; with
                    // maxLength 5 it calls runner.halt when the fifth event is selected.
                    BProgramRunnerListenerAdapter maxLengthListener = new BProgramRunnerListenerAdapter() {
                        final AtomicInteger currentLength = new AtomicInteger(0);

                        @Override
                        public void eventSelected(BProgram bp, BEvent theEvent) {
                            if (currentLength.incrementAndGet() >= maxLength) {
                                runner.halt();
                            }
                        }
                    };
                    runner.addListener(maxLengthListener);
                }

                runner.run();
                // Taken from this run's program after it finishes, so the event data is converted
                // against the scope that produced it.
                final Scriptable scope = bprog.getGlobalScope();

                // Duplicates are detected by list equality over EquialiableJsonObject elements, so
                // their equals decides whether a trace is new.
                boolean isNewTrace = jsonBEvents.add(
                        eventLogger.getEvents().stream()
                                .map((event) -> new EquialiableJsonObject(
                                JsonTraceCodecUtils.eventToJson(event, scope)))
                                .collect(Collectors.toList()));
                if (isNewTrace) {
                    notGrowingCounter = 0;
                } else {
                    notGrowingCounter++;
                }
            }
        }
        return jsonBEvents;
    }

    /**
     * readExistSampleFile and the JSON loader call this too, so every caller gets the same
     * absolute, normalized path.
     */
    private Path getOutPath(RunOptions opt) {
        Path defaultOutputPath
                = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(
                        DEFAULT_OUTPUT_NAME);
        // -o names this command's output; when another command samples first, it reads the default file
        return (opt.get(Config.Keys.COMMAND, RunModeOption.class) == RunModeOption.Sample
                ? opt.getDestinationFilePath(defaultOutputPath) : defaultOutputPath)
                .toAbsolutePath().normalize();
    }

    /**
     * True only when the file exists and overwriting was not requested.
     */
    private boolean readExistSampleFile(RunOptions opt) {
        boolean deletePrevSamples = opt.get(
                Config.Keys.SAMPLE_OVERWRITE, boolean.class);
        Path outFile = getOutPath(opt);
        if (deletePrevSamples || !Files.exists(outFile)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Records events like the plain logger does, but also sends any run error to the log.
     */
    private static InMemoryEventLoggingListener getaListener(RunOptions opt) {
        return new InMemoryEventLoggingListener() {
            @Override
            public void error(BProgram bp, Exception ex) {
                Main.log.error("Fail on sampling scenario").logError(ex);
            }
        };
    }

}
