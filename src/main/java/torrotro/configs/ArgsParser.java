/*
 * Builds the command-line grammar for the tool and turns raw arguments into an argparse4j
 * Namespace that keys every value by a Config.Keys label. Global options are declared on the root
 * parser, and each subcommand gets a subparser that records its RunModeOption under the "command"
 * key. The subparsers share small helper methods so that common options such as the output file,
 * the run source and the project path are spelled the same way everywhere. The parser is built
 * once, on the first call to parse, and kept in a static field. All parse failures and help
 * requests are turned into process exit codes through Main.halt.
 */
package torrotro.configs;

import java.io.File;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.helper.HelpScreenException;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.impl.action.VersionArgumentAction;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import torrotro.AdaptiveOut;
import torrotro.ExitCode;
import torrotro.Main;

/**
 * Holds no per-instance state, so any instance can be created and used, and every instance parses
 * through the same static parser.
 */
public class ArgsParser {
    /**
     * Built lazily by parse and shared by every instance, so the whole argument tree is only
     * constructed once per class load.
     */
    private static ArgumentParser parser;

    /**
     * Returns the parsed Namespace on success. A help request ends through Main.halt with AllGood.
     * Other parse errors print the logo and the library's error message. When exitOnFail is set,
     * the process then halts with BadRequest. When exitOnFail is false, a failed parse returns
     * null, so callers must check for it.
     */
    public Namespace parse(String[] args, boolean exitOnFail) {
        // Lazy initialisation. Only the first call pays the cost of building the full subcommand
        // tree.
        if (parser == null) {
            parser = buildParser();
        }

        // Type conversion errors also surface here as ArgumentParserException. For example,
        // "--run-id abc" fails the Integer conversion and takes the error branch below.
        try {
            return parser.parseArgs(args);
        } catch (HelpScreenException ignored) {
            // HelpScreenException is a subclass of ArgumentParserException, so its catch clause
            // must stay before the general one. Otherwise "-h" would be reported as an error and
            // exit with BadRequest.
            Main.halt(ExitCode.AllGood);
        } catch (ArgumentParserException e) {
            // The logo is printed before handleError so that it appears above the usage and error
            // text the library writes.
            AdaptiveOut.get().printLogo();
            parser.handleError(e);
            // With exitOnFail false, control falls through to the null return, which lets a caller
            // try a parse without ending the process.
            if (exitOnFail) {
                Main.halt(ExitCode.BadRequest);
            }
        }
        // Reached whenever no Namespace was returned above, including after the halt calls if they
        // come back to this method.
        return null;
    }

    /**
     * Global options are added to the root parser before the subparsers. On the command line they
     * therefore go before the subcommand name, while subcommand options go after it. Each option's
     * dest is a Config.Keys label, so the Namespace can be read by config key rather than by flag
     * spelling.
     */
    private ArgumentParser buildParser() {
        // With fromFilePrefix("@"), an argument such as "@args.txt" is replaced by the arguments
        // read from that file, one per line. Long option lists can be kept in files this way.
        ArgumentParser retVal = ArgumentParsers.newFor("acmeqa")
                .fromFilePrefix("@")
                .build()
                .description("AcmeQA's unified Spec/QA engine");

        // The implementation version comes from the package manifest of Main's jar. It is null
        // when the classes are not loaded from a jar that carries this entry, which is why "???"
        // is used as the fallback.
        Package mainPackage = Main.class.getPackage();
        String version = mainPackage.getImplementationVersion();
        retVal.version(version != null ? version : "???");

        //top-level params
        retVal.addArgument("--verbose")
                .dest(Config.Keys.VERBOSE.getLabel())
                .help("Print more data to stdout.")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        // Like every boolean flag here, storeTrue is paired with setDefault(null). An absent flag
        // leaves null in the Namespace instead of false, so "not given" can be told apart from
        // "given".
        retVal.addArgument("--batch-mode")
                .dest(Config.Keys.BATCH_MODE.getLabel())
                .help("Skip user interactions, for example do not open generated pdfs automatically.")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        // A flag that is not passed stores null rather than false.
        retVal.addArgument("--no-color")
                .dest(Config.Keys.NO_COLOR.getLabel())
                .help("Force usage of plain-text console output.")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        // Plain string options without a default store null when omitted.
        retVal.addArgument("--config")
                .dest(Config.Keys.CONFIG.getLabel())
                .help("Configuration yaml path, relative to the project")
                .type(String.class);

        // Only one of "-p" or "--profile" needs to be given. Both write to the same PROFILE key.
        retVal.addArgument("-p", "--profile")
                .dest(Config.Keys.PROFILE.getLabel())
                .help("Profile name, defined in the configuration file")
                .type(String.class);

        // Each occurrence appends to a list under CUSTOM. For example, "-c a=1 -c b=2" yields the
        // list [a=1, b=2]. Because nargs is "?", a bare "-c" with no value is also accepted and
        // appends the option's const value instead of a string.
        retVal.addArgument("-c", "--custom")
                .dest(Config.Keys.CUSTOM.getLabel())
                .action(Arguments.append())
                .nargs("?")
                .help("custom values")
                .type(String.class);

        // Prints the version string set above.
        retVal.addArgument("-v", "--version")
                .action(new VersionArgumentAction());

        // Each subparser sets a default for "command", so after parsing, the chosen subcommand can
        // be read from the Namespace as a RunModeOption.
        Subparsers subs = retVal.addSubparsers()
                .description("action to perform");

        //RUN
        Subparser runParser = subs.addParser("run")
                .setDefault("command", RunModeOption.Execute);
        // The -o/--output-file option is registered through addDest, so every subcommand that has
        // one stores it under the same OUTPUT_FILE key.
        addDest(runParser, "Run result location");

        // The run source writes to RUN_SOURCE, while gen-scripts, ensemble and gen-book use the
        // same -s flag with their own keys.
        addSource(runParser, Config.Keys.RUN_SOURCE, "Name of source of runs. A file, :random, or :log.");

        // The analyze subcommand shares the same RANDOM_SEED key.
        addRandomSeed(runParser);

        // The following run options map one to one onto config keys. Integer-typed ones reject
        // non-numeric text at parse time.
        runParser.addArgument("--dry")
                .dest(Config.Keys.DRY_RUN.getLabel())
                .help("Do not actuate external systems")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        runParser.addArgument("--run-id")
                .dest(Config.Keys.RUN_ID.getLabel())
                .help("An ID of a specific run to execute from the run source. For :log it's the run id, for files it the 1-based index of the run.")
                .type(Integer.class);

        runParser.addArgument("--action-delay")
                .dest(Config.Keys.ACTION_DELAY.getLabel())
                .help("Default delay between Selenium actions, in milliseconds.")
                .type(Integer.class);

        runParser.addArgument("--selenium-server")
                .dest(Config.Keys.SELENIUM_SERVER.getLabel())
                .help("URL of a selenium server for driving web UIs.");

        // Allowed values come from the enum map kept by RunOptions for this key. A value outside
        // that list is a parse error.
        runParser.addArgument("--selenium-browser")
                .dest(Config.Keys.SELENIUM_BROWSER.getLabel())
                .help("Browser type for selenium server.")
                .choices(RunOptions.getConfigEnumMap().get(Config.Keys.SELENIUM_BROWSER))
                .type(String.class);

        runParser.addArgument("--tn5250")
                .dest(Config.Keys.TN5250.getLabel())
                .help("URL of a tn5250 AcmeQA's terminal for driving AS400/IBM System I.");

        runParser.addArgument("--setup")
                .dest(Config.Keys.SETUP.getLabel())
                .help("A command to run before the tests start. Typically, used for bringing the test system up.")
                .type(String.class);

        runParser.addArgument("--before-test")
                .dest(Config.Keys.BEFORE_TEST.getLabel())
                .help("A command to run before each test.")
                .type(String.class);

        runParser.addArgument("--after-success")
                .dest(Config.Keys.AFTER_SUCCESS.getLabel())
                .help("A command to run after a successful test.")
                .type(String.class);

        runParser.addArgument("--after-failure")
                .dest(Config.Keys.AFTER_FAILURE.getLabel())
                .help("A command to run after a test failed test. Typically, cleans up and resets the test system.")
                .type(String.class);

        runParser.addArgument("--teardown")
                .dest(Config.Keys.TEARDOWN.getLabel())
                .help("A command to run after all tests are executed. Typically, cleans up and frees resources.")
                .type(String.class);

        runParser.addArgument("--show-sessions")
                .dest(Config.Keys.SHOW_SESSIONS.getLabel())
                .help("Show Selenium sessions. If this flag is not set we run in 'headless' mode.")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        runParser.addArgument("--max-windows")
                .dest(Config.Keys.MAX_WINDOWS.getLabel())
                .help("Maximize browser windows when opened.")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        runParser.addArgument("--dev-mode")
                .dest(Config.Keys.DEV_MODE.getLabel())
                .help("Dev Mode. don't fail the test on automation error, will wait for your reaction and "
                        + "continue to the next step.")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        // The required positional project path is added last, as in every subcommand except
        // create.
        addFileParam(runParser);

        //ANALYZE
        Subparser analyzeParser = subs.addParser("analyze")
                .setDefault("command", RunModeOption.Analyze);

        // FORMAT is shared by analyze, combi and gen-book. Each subparser validates against its
        // own choices, so for example "tsv" is accepted only by combi.
        analyzeParser.addArgument("-f", "--format")
                .dest(Config.Keys.FORMAT.getLabel())
                .help("Format of generated test space map. Note: the 'pdf' option requires Graphviz")
                .choices("json", "gv", "pdf");

        analyzeParser.addArgument("--highlight")
                .dest(Config.Keys.HIGHLIGHT_FILE.getLabel())
                .help("Name of file containing test to be highlighted.")
                .type(String.class);

        analyzeParser.addArgument("--layout")
                .dest(Config.Keys.LAYOUT.getLabel())
                .help("Horizontal or vertical graph")
                .choices(RunOptions.getConfigEnumMap().get(Config.Keys.LAYOUT))
                .type(String.class);

        // This flag has no help text, so it is listed in usage without a description.
        analyzeParser.addArgument("--use-shallow-equals")
                .dest(Config.Keys.USE_SHALLOW_EQUALS.getLabel())
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        analyzeParser.addArgument("--style")
                .dest(Config.Keys.STYLE.getLabel())
                .type(String.class)
                .choices("raw", "styled", "full");

        // Shares the OUTPUT_FILE key with the other subcommands, with help text specific to
        // analysis.
        addDest(analyzeParser, "Location for the generated analysis file");

        addRandomSeed(analyzeParser);

        addMaxDepth(analyzeParser);

        // Positional argument. The analyze command fails to parse without a project path.
        addFileParam(analyzeParser);

        //GEN_SCRIPTS
        Subparser genScriptsParser = subs.addParser("gen-scripts")
                .setDefault("command", RunModeOption.GenScripts);

        addDest(genScriptsParser, "Location for the generated scripts");

        // Gen-scripts options follow. The generator start and end names are described as applying
        // to --single-file mode only.
        genScriptsParser.addArgument("-x", "--suffix")
                .dest(Config.Keys.GEN_SCRIPTS_SUFFIX.getLabel())
                .help("Suffix for generated script files.")
                .type(String.class);

        genScriptsParser.addArgument("--single-file")
                .dest(Config.Keys.SINGLE_FILE.getLabel())
                .help("Generate one file output for all the runs, instead of one file per each run.")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        genScriptsParser.addArgument("--overwrite")
                .dest(Config.Keys.GEN_SCRIPTS_OVERWRITE.getLabel())
                .help("Overwrite existing output files, if exists.")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);


        // The explicit dest makes the flag order irrelevant, and both spellings fill
        // GEN_SCRIPTS_GENERATOR_FUNCTION.
        genScriptsParser.addArgument("--generator", "-g")
                .dest(Config.Keys.GEN_SCRIPTS_GENERATOR_FUNCTION.getLabel())
                .help("Name of the function that generates the scripts.")
                .type(String.class);

        genScriptsParser.addArgument("--generator-start")
                .dest(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR.getLabel())
                .help("Name of the function that generates scripts file start (--single-file mode only).")
                .type(String.class);

        genScriptsParser.addArgument("--generator-end")
                .dest(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR.getLabel())
                .help("Name of the function that generates scripts file end (--single-file mode only).")
                .type(String.class);


        // The same "-s/--run-source" spelling as run, but stored under GEN_SCRIPTS_SOURCE.
        addSource(genScriptsParser, Config.Keys.GEN_SCRIPTS_SOURCE, "Name of file to read the test runs from.");

        addFileParam(genScriptsParser);

        //GEN_JS_SCRIPTS
        Subparser genJsParser = subs.addParser("gen-js")
                .setDefault("command", RunModeOption.GenJs);

        // gen-js takes only an output location and the project path.
        addDest(genJsParser, "Location for the generated JS file.");

        addFileParam(genJsParser);

        //REPORT
        Subparser reports = subs.addParser("report")
                .setDefault("command", RunModeOption.Report);
        addDest(reports, "Location for the generated reports.");

        // Report types are limited to the enum values that RunOptions lists for REPORT_TYPE.
        reports.addArgument("-t", "--type")
                .dest(Config.Keys.REPORT_TYPE.getLabel())
                .help("type of report")
                .choices(RunOptions.getConfigEnumMap().get(Config.Keys.REPORT_TYPE))
                .type(String.class);

        reports.addArgument("--charset")
                .dest(Config.Keys.CHARSET.getLabel())
                .help("The report's charset, see https://www.ietf.org/rfc/rfc2278.txt for the complete list")
                .type(String.class);

        // Stored under REPORT_CONF. The help text states that the path is relative to the project
        // path.
        reports.addArgument("--GoNoGo-config")
                .dest(Config.Keys.REPORT_CONF.getLabel())
                .help("Path to report's configuration file. Path is relative to project_path.")
                .type(String.class);

        reports.addArgument("--offline")
                .dest(Config.Keys.LOGS_OFFLINE.getLabel())
                .help("Prevent logs from using on-line content (increases log size).")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        addFileParam(reports);

        //COMBI
        Subparser combiParser = subs.addParser("combi")
                .setDefault("command", RunModeOption.Combi);
        // Combi gets an output file and a cap on the number of generated tests from the shared
        // helpers.
        addDest(combiParser, "Location for the generated combinations.");
        addNumTests(combiParser);

        // The widest FORMAT choice list of the three subcommands that use that key.
        combiParser.addArgument("-f", "--format")
                .dest(Config.Keys.FORMAT.getLabel())
                .help("Format of generated combinations file. Use 'gv' to draw the combination paths.")
                .choices("json", "gv", "tsv", "csv", "excel", "xlsx", "ods", "pdf");

        addFileParam(combiParser);

        //SAMPLE
        Subparser sampleParser = subs.addParser("sample")
                .setDefault("command", RunModeOption.Sample);

        // Sample options follow. Count options convert to Integer, and probability options convert
        // to Double.
        sampleParser.addArgument("--size")
                .dest(Config.Keys.SAMPLE_SIZE.getLabel())
                .help("Number of random path to sample from the model, total sample file amount")
                .type(Integer.class);

        sampleParser.addArgument("--p-wish")
                .dest(Config.Keys.WISH_PROB.getLabel())
                .help("Probability of choosing a wised-for event.")
                .type(Double.class);

        sampleParser.addArgument("--p-object")
                .dest(Config.Keys.OBJECT_PROB.getLabel())
                .help("Probability of respecting events that b-threads object for.")
                .type(Double.class);

        // Kept under its own DELETE_PREVIOUS key, separate from SAMPLE_OVERWRITE, so both flags
        // reach the config independently.
        sampleParser.addArgument("--delete-previous")
                .dest(Config.Keys.DELETE_PREVIOUS.getLabel())
                .help("*Deprecated*. Please use --overwrite")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        sampleParser.addArgument("--overwrite")
                .dest(Config.Keys.SAMPLE_OVERWRITE.getLabel())
                .help("Delete the content of the file and starts over.")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .setDefault((Object) null);

        sampleParser.addArgument("--not-growing-threshold")
                .dest(Config.Keys.NOT_GROWING_THRESHOLD.getLabel())
                .help("Number of non growing steps to allow before stopping the sampling process.")
                .type(Integer.class);

        sampleParser.addArgument("--max-length", "-l")
                .dest(Config.Keys.MAX_LENGTH.getLabel())
                .help("Maximum length of each sample")
                .type(Integer.class);

        // The output file is registered after the sample-specific options. For a single positional
        // argument, the order of declaration does not change parsing.
        addDest(sampleParser, "Name of the file to store the sampled scenarios in.");

        addFileParam(sampleParser);

        //ENSEMBLER
        Subparser ensemblerParser = subs.addParser("ensemble")
                .setDefault("command", RunModeOption.Ensembler);

        // The optimizer choice is restricted to the two listed algorithm names. The genetic-only
        // probabilities and counts below are accepted whichever algorithm is chosen.
        ensemblerParser.addArgument("-a", "--algorithm")
                .dest(Config.Keys.OPTIMIZER.getLabel())
                .help("optimizers type")
                .choices("brute-force", "genetic");

        ensemblerParser.addArgument("--size")
                .dest(Config.Keys.SUITE_SIZE.getLabel())
                .help("Number of required tests in the generated test suite")
                .type(Integer.class);

        ensemblerParser.addArgument("--iterations")
                .dest(Config.Keys.ITERATIONS.getLabel())
                .help("Number of iterations")
                .type(Integer.class);

        ensemblerParser.addArgument("--ranking-function")
                .dest(Config.Keys.RANKING_FUNCTION.getLabel())
                .help("Ranking function name")
                .type(String.class);

        ensemblerParser.addArgument("--p-crossover")
                .dest(Config.Keys.CROSSOVER_PROB.getLabel())
                .help("Probability of executing a crossover combinator (genetic optimizer).")
                .type(Double.class);

        ensemblerParser.addArgument("--p-mutation")
                .dest(Config.Keys.MUTATION_PROB.getLabel())
                .help("Probability of executing a mutation mutator (genetic optimizer).")
                .type(Double.class);

        ensemblerParser.addArgument("--num-of-generations")
                .dest(Config.Keys.NUM_OF_GENERATIONS.getLabel())
                .help("Number of generations to execute (genetic optimizer).")
                .type(Integer.class);

        ensemblerParser.addArgument("--max-phenotype-age")
                .dest(Config.Keys.MAX_PHENOTYPE_AGE.getLabel())
                .help("Maximal phenotype age (genetic optimizer).")
                .type(Integer.class);

        // Reads sampled runs through the shared -s flag, stored under ENSEMBLE_SOURCE.
        addSource(ensemblerParser, Config.Keys.ENSEMBLE_SOURCE, "Name of file to read sampled runs from.");

        addDest(ensemblerParser, "Name of file to store the generated ensemble in.");

        addFileParam(ensemblerParser);

        //GEN_test_book
        Subparser testBookParser = subs.addParser("gen-book")
                .setDefault("command", RunModeOption.GenTestBook);

        // Format choices specific to gen-book, which still write to the shared FORMAT key.
        testBookParser.addArgument("-f", "--format")
                .dest(Config.Keys.FORMAT.getLabel())
                .help("Format of generated test book.")
                .choices("html", "qc-xls");

        // No type is given, so the library keeps the value as a String.
        testBookParser.addArgument("--generator", "-g")
                .dest(Config.Keys.GEN_BOOK_GENERATOR.getLabel())
                .help("Name of book generator object.");

        addSource(testBookParser, Config.Keys.GEN_BOOK_SOURCE, "Name of file read the test runs from.");

        addDest(testBookParser, "Location for the generated test book.");

        addFileParam(testBookParser);

        //CREATE
        Subparser createParser = subs.addParser("create")
                .setDefault("command", RunModeOption.Create);

        // Unlike addFileParam, create's project path is optional. When it is omitted, the
        // setDefault File is used, and the help text describes that case as the working directory.
        // Arguments.fileType converts any given text into a File.
        createParser.addArgument("project-path")
                .dest(Config.Keys.PROJECT_PATH.getLabel())
                .nargs("?")
                .setDefault(new File(""))
                .help("optional parameter, if missing create project in the working directory.")
                .type(Arguments.fileType())
                .required(false);

        // The root parser now carries all global options and the full subcommand tree.
        return retVal;
    }

    /**
     * Registers an Integer MAX_DEPTH option and returns the same subparser so calls can be
     * chained. Only analyze uses it.
     */
    private Subparser addMaxDepth(Subparser sp) {
        sp.addArgument("--max-depth")
                .dest(Config.Keys.MAX_DEPTH.getLabel())
                .help("Maximal number of steps for a script")
                .type(Integer.class);
        return sp;
    }

    /**
     * Used by run and analyze. Both write to the single RANDOM_SEED key.
     */
    private Subparser addRandomSeed(Subparser sp) {
        sp.addArgument("--random-seed")
                .dest(Config.Keys.RANDOM_SEED.getLabel())
                .help("Seed number for random number generation")
                .type(Integer.class);
        return sp;
    }

    /**
     * Adds "-n/--num-tests" as an Integer option under NUM_TESTS. Only combi registers it.
     */
    private Subparser addNumTests(Subparser sp) {
        sp.addArgument("-n", "--num-tests")
                .dest(Config.Keys.NUM_TESTS.getLabel())
                .help("Maximum number of test scripts to generate")
                .type(Integer.class);
        return sp;
    }

    /**
     * Gives every caller the same "-o/--output-file" spelling and OUTPUT_FILE key. Only the help
     * text varies, and the value is converted to a File.
     */
    private Subparser addDest(Subparser sp, String help) {
        sp.addArgument("-o", "--output-file")
                .dest(Config.Keys.OUTPUT_FILE.getLabel())
                .help(help)
                .type(Arguments.fileType());
        return sp;
    }

    /**
     * Keeps one flag spelling while letting each subcommand store the source under the config key
     * passed in, such as RUN_SOURCE or GEN_BOOK_SOURCE.
     */
    private Subparser addSource(Subparser sp, Config.Keys key, String help) {
        sp.addArgument("-s", "--run-source")
                .dest(key.getLabel())
                .help(help)
                .type(String.class);
        return sp;
    }

    /**
     * Adds the mandatory positional project path, converted to a File. If it is missing, parsing
     * raises the error that parse handles.
     */
    private Subparser addFileParam(Subparser sp) {
        sp.addArgument("project-path")
                .dest(Config.Keys.PROJECT_PATH.getLabel())
                .help("Path to project directory")
                .type(Arguments.fileType())
                .required(true);
        return sp;
    }
}
