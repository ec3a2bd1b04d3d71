/*
 * Picks the subset of recorded scenarios that scores highest under a ranking function written in
 * the model's JavaScript. go sets up the program, looks the function up in the global scope by its
 * configured name, and chooses a brute-force or genetic optimizer. It then reads sample traces,
 * sampling first when the default sample file is missing, and hands them to the optimizer with
 * rankATestSuite as the scoring callback. The chosen set is ranked once more for the log and
 * encoded as JSON. rankFunc and scope are set in go and read by every rankATestSuite call, so go
 * must run first.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.coverage.BruteForceOptimizer;
import torrotro.coverage.GeneticOptimizer;
import torrotro.coverage.OptimizerInterface;
import torrotro.runsourceio.JsonTraceCodec;

public class EnsembleMode implements RunMode {

    public final static String DEFAULT_OUTPUT_NAME = "ensemble.json";

    /**
     * Captured when the object is built, so the logged duration also covers program setup and
     * sample reading, not only optimization.
     */
    Instant now = Instant.now();

    /**
     * Static, so the cast warning is printed at most once per process across all instances.
     */
    private static boolean warned = false;

    private Function rankFunc;

    private Scriptable scope;

    @Override
    public void go(RunOptions opt) throws TorrotroException {

        TorrotroBProgram program = Main.setupBProgram(opt);
        program.setup();

        scope = program.getGlobalScope();

        String rankingFunctionName = opt.get(Config.Keys.RANKING_FUNCTION, String.class);
        Object fct = scope.get(rankingFunctionName, scope);
        if(fct instanceof Function) {
            rankFunc = (Function) fct;
        }

        Main.log.swapStage("ENSEMBLER");

        if(rankFunc == null){
            throw new TorrotroException("Could not find Ranking Function called: "+rankingFunctionName);
        }
        // Only the brute-force optimizer receives this object; with the genetic optimizer its
        // average stays 0 and the average line below is skipped.
        BruteForceOptimizer.Statistics statistics = new BruteForceOptimizer.Statistics();
        OptimizerInterface optimizer = null;
        switch(opt.get(Config.Keys.OPTIMIZER,String.class)){
            case "brute-force":
                optimizer = new BruteForceOptimizer(opt.get(Config.Keys.ITERATIONS,int.class), statistics);
                break;
            case "genetic":
                optimizer = new GeneticOptimizer(opt.get(Config.Keys.CROSSOVER_PROB, double.class), opt.get(Config.Keys.MUTATION_PROB, double.class),
                                                 opt.get(Config.Keys.NUM_OF_GENERATIONS, int.class),
                                                 opt.get(Config.Keys.MAX_PHENOTYPE_AGE, int.class));
                break;
            default:
                Main.log.error("Unknown optimizer: "+opt.get(Config.Keys.OPTIMIZER,String.class));
                Main.halt(ExitCode.BadRequest);
        }

        final JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(scope);

        Path sampleFile = getSampleFile(opt);
        Main.log.info(String.format("Reading samples file %s.", sampleFile));
        List<List<BEvent>> sampleEvents = jsonTraceCodec.decode(sampleFile);
        // Duplicate traces are dropped and first-seen order is kept, so the logged count and the
        // size bound below refer to distinct samples.
        LinkedHashSet<List<BEvent>> samples = new LinkedHashSet<>(sampleEvents);
        Main.log.info(String.format("Read %,d samples.", samples.size()));

        int suiteSize = getSuiteSize(opt, samples.size());
        if (suiteSize > samples.size()) {
            Main.log.error("Desired suite size is larger than the number of samples.");
            Main.halt(ExitCode.BadRequest);
        }
        
        Set<List<BEvent>> testSuite = optimizer.optimize(
                samples,
                suiteSize,
                this::rankATestSuite
        );      

        Main.log.info(String.format("Ensemble created (duration %,d seconds).",
                Duration.between(now, Instant.now()).getSeconds()));

        if(statistics.average!=0)
            Main.log.info(String.format("Average score of a random ensemble is %.3f.",statistics.average));

        Main.log.info(String.format("%s generated an ensemble of size %d with rank %.3f.",
                optimizer.getClass().getSimpleName(),
                testSuite.size(),
                rankATestSuite(testSuite)));

        Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
        // -o names this command's output; when another command makes the ensemble first, it reads the default file
        Path outFile = opt.get(Config.Keys.COMMAND, RunModeOption.class) == RunModeOption.Ensembler
                ? opt.getDestinationFilePath(defaultOutputPath) : defaultOutputPath;

        RunMode.handleOutputDirectory(defaultOutputPath, outFile);
        Main.log.info("Writing the generated ensemble to " + outFile.toAbsolutePath().normalize());

        jsonTraceCodec.encode(outFile, testSuite);
    }

    /**
     * Without an explicit value, the suite is 40% of the samples rounded up, capped at 30: 50
     * samples give 20, 100 samples give 40 capped to 30, and 1 sample gives 1.
     */
    private static int getSuiteSize(RunOptions opt, int sampleSize) {
        if (opt.isDefaultValue(Config.Keys.SUITE_SIZE)) {
            return Integer.min(30, (int) Math.ceil(sampleSize * 0.4));
        } else {
            return opt.get(Config.Keys.SUITE_SIZE, int.class);
        }
    }

    /**
     * Samples only when the source is left at its default and that file is absent; an explicit
     * path is returned unchanged even if missing. The sample count is ten times the configured
     * suite size, so a suite size of 5 asks for 50 samples.
     */
    private static Path getSampleFile(RunOptions opt) throws TorrotroException {
        Path path = opt.getRunSourceFilePath(Config.Keys.ENSEMBLE_SOURCE);
        if (opt.isDefaultValue(Config.Keys.ENSEMBLE_SOURCE) && !Files.exists(path)) {
            SampleMode sampleMode = new SampleMode();
            final int sampleSize = opt.get(Config.Keys.SUITE_SIZE, int.class) * 10;
            Main.log.info("Missing sample file, sampling now");
            Main.log.pushStage("-");
            sampleMode.createSampleFile(opt, sampleSize);
            Main.log.popStage();
        } 
        return path;
    }

    /**
     * Passes the suite to the JavaScript function as one array of event arrays and converts the
     * answer to double. An Integer or Double result is used as its value; any other type takes the
     * cast-failure branch and scores 0. A script error is logged and the process halted with
     * JSError. Context.enter and exit bracket every call so the function runs with a Rhino context
     * on the current thread.
     */
    public double rankATestSuite(Set<List<BEvent>> testSuite) {
        final Context context = Context.enter();
        double rank;
        try {
            Object _rank = rankFunc.call(context, scope, scope,
                    new Object[]{testSuite.stream().map(List::toArray).toArray()});

            if(_rank instanceof Integer)
                rank = ((Integer) _rank).doubleValue();
            else
                rank = ((Double)_rank).doubleValue();

        }catch (ClassCastException cce) {
            if(!warned) {
                warned = true;
                Main.log.warn("Some (possibly all) answers of ranking_function could not be casted to double. " +
                        "Assuming that the rank is 0 for these cases.");
            }
            rank = 0.0;
        }
        catch (RhinoException ecmaError) {
            Main.log.logError(ecmaError);
            Main.halt(ExitCode.JSError);
            rank = 0.0;
        }  finally{
            Context.exit();
        }
        return rank;
    }
}
