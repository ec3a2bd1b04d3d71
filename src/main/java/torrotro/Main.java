/*
 * Parses the command-line options, loads the license and watermark, and sets up the shared logger
 * from the verbose flag. It then optionally seeds the shared random generator and hands control to
 * the one run mode chosen by the command key. A configuration error, or a TorrotroException,
 * EcmaError or EvaluatorException thrown by a mode, ends the process through halt with a matching
 * exit code. The setupBProgram overloads build a b-program, attach the log stream and a
 * prioritized event selection strategy, and halt instead of returning when the build fails.
 * DfsProgressPrinter reports DFS verification progress through the same shared logger.
 */
package torrotro;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.BpLog;

import java.io.IOException;
import java.util.Optional;
import java.util.Random;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;

import torrotro.bprogram.MissingSourceFilesException;
import torrotro.bprogram.PlannedHaltViolation;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.bprogram.TorrotroPrioritizedEss;
import torrotro.configs.BadConfigurationException;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.license.License;
import torrotro.license.LicenseLoader;
import torrotro.runmodes.AnalysisMode;
import torrotro.runmodes.CombinatorialsMode;
import torrotro.runmodes.CreateMode;
import torrotro.runmodes.EnsembleMode;
import torrotro.runmodes.GenBookMode;
import torrotro.runmodes.GenJsMode;
import torrotro.runmodes.GenScriptsMode;
import torrotro.runmodes.ReportMode;
import torrotro.runmodes.SampleMode;
import torrotro.runmodes.TestExecutionMode;
import torrotro.util.JsUtils;
import torrotro.watermark.Watermark;

public class Main {

	public static final String APP_NAME = "provengo";

	/**
	 * Starts as plain output so that messages logged before the options are parsed still have a
	 * target; main replaces it once the options are known.
	 */
	public static AdaptiveOut log = new AdaptiveOut.PlainOut();
	public static Random rndGen = new Random();

	private static License license;
	private static Watermark signature;
	/**
	 * Boxed and null until main assigns it; isVerbose, setupBProgram and the mode dispatch unbox
	 * it, so calling them before that throws NullPointerException.
	 */
	private static Boolean verbose;
	public static RunOptions options;

	// ------------

	public static License getLicense() {
		return license;
	}

	public static Watermark getSignature() {
		return signature;
	}

	public static void setRandomSeed(int seed) {
		// A seed of 0 means no seed was chosen: a fresh value X is drawn from the generator,
		// logged, and passed to setSeed(X), so passing X back later reproduces the run.
		if (seed != 0) {
			log.info("User provided seed: " + seed);
		} else {
			seed = rndGen.nextInt();
			log.info("Random seed: " + seed);
		}
		rndGen.setSeed(seed);
	}

	// ------------

	public static void main(final String[] args) throws TorrotroException, IOException {

		try {
			options = new RunOptions(args);
			license = new LicenseLoader(options).getLicenses();
			signature = new Watermark();
		} catch (BadConfigurationException bce) {
			// The options failed to load, so this output is obtained without them and carries no
			// verbose setting.
			AdaptiveOut out = AdaptiveOut.get();
			out.pushStage("CONFIG");
			out.error("Error reading configuration file: " + bce.getProblem());
			out.error("Configuration file: " + bce.getFilePath());
			// halt calls System.exit, so the reads of options below never run with options unset;
			// false skips halt's own trailer because the problem was already reported.
			halt(ExitCode.ModelIntegrity, false);
		}

		verbose = options.get(Config.Keys.VERBOSE, boolean.class);
		log = AdaptiveOut.get(options);
		log.pushStage("SETUP");
		if (verbose)
			log.setLevel(AdaptiveOut.Level.Fine);

		log.printLogo();

		if (verbose) {
			final Package mainPackage = Main.class.getPackage();
			final String version = mainPackage.getImplementationVersion();
			log.fine("Version: " + (version != null ? version : "???"));
			if (!options.getConfiguredKeys().isEmpty()) {
				log.fine("Configured Keys:");
				// The filter drops keys that are configured but have no present value, so only
				// keys with values are printed, in sorted order.
				options.getConfiguredKeys().stream().sorted()
						.filter(k -> options.getOptional(k, Object.class).isPresent())
						.forEach(k -> log.fine(String.format(" %s\t%s", k, options.get(k, Object.class).toString())));
			}
		}

		final Optional<Integer> randomSeed = options.getOptional(Config.Keys.RANDOM_SEED, Integer.class);
		// Without this key setRandomSeed is never called and rndGen keeps its default seeding.
		randomSeed.ifPresent(Main::setRandomSeed);

		final RunModeOption runMode = options.get(Config.Keys.COMMAND, RunModeOption.class);

		// Create mode makes a new project, so there is no existing project directory to check yet
		if (!runMode.equals(RunModeOption.Create)) {
			log.info("Input path: " + options.getProjectPath().toAbsolutePath().normalize());
			TorrotroBProgramBuilder.verifyDirStructure(options);
		}

		if (verbose) {
			log.fine("Run mode: " + runMode);
			randomSeed.ifPresent(seed -> log.fine("Random seed: " + seed));
		}

		try {
			// Only Analyze, GenJs and Combi receive a built b-program; setupBProgram halts on
			// failure, so these constructors are never given its null return.
			switch (runMode) {
				case Execute:
					new TestExecutionMode().go(options);
					break;
				case Analyze:
					new AnalysisMode(setupBProgram(options)).go(options);
					break;
				case GenScripts:
					new GenScriptsMode().go(options);
					break;
				case GenJs:
					new GenJsMode(setupBProgram(options)).go(options);
					break;
				case Combi:
					new CombinatorialsMode(setupBProgram(options)).go(options);
					break;
				case Ensembler:
					new EnsembleMode().go(options);
					break;
				case Sample:
					new SampleMode().go(options);
					break;
				case Report:
					new ReportMode().go(options);
					break;
				case GenTestBook:
					new GenBookMode().go(options);
					break;
				case Create:
					new CreateMode().go(options);
					break;
				default:
					log.error("Unknown run mode " + runMode + ".");
					Main.halt(ExitCode.BadRequest);
			}

		} catch (TorrotroException ex) {

			log.error("/!\\ Error: " + ex.getMessage());
			log.logError(ex);
			if (!verbose) {
				log.error("(run with --verbose to get the full stack trace)");
			}
			// Exceptions that come from JavaScript exit with JSError; all other TorrotroExceptions
			// exit with ExecutionError.
			if (JsUtils.isJSException(ex))
				halt(ExitCode.JSError);
			else
				halt(ExitCode.ExecutionError);


		} catch (EcmaError ecmaError) {
			log.error(ecmaError.getErrorMessage() + "\n" + ecmaError.getScriptStackTrace());
			halt(ExitCode.JSError);
		} catch (EvaluatorException ee) {
			log.error(ee.getMessage());
			halt(ExitCode.JSError);
		}
	}

	public static TorrotroBProgram setupBProgram(final RunOptions options) {
		// Each call uses a new builder, so the first-build setup below always runs for it.
		TorrotroBProgram bprog = setupBProgram(options, new TorrotroBProgramBuilder(options));

		if (verbose)
			bprog.setLogLevel(BpLog.LogLevel.Fine);

		return bprog;
	}

	/**
	 * Use a pre-configured builder to setup a b-program. This method will read
	 * project configurations, load libraries and perform all other required setup
	 * steps and return a ready instance
	 * Note: build() can be called more than once on the builder to build several b-programs
	 *
	 * @param options
	 * @param builder to be used in constructing the b-program
	 * @return the b-program instance with all loaded libraries etc. Halts upon error.
	 */
	public static TorrotroBProgram setupBProgram(final RunOptions options,
			final TorrotroBProgramBuilder builder) {
		return setupBProgram(options, builder, true);
	}

	/**
	 * Use a pre-configured builder to setup a b-program. This method will read
	 * project configurations, load libraries and perform all other required setup
	 * steps and return a ready instance
	 * Note: build() can be called more than once on the builder to build several b-programs
	 *
	 * @param options
	 * @param builder            to be used in constructing the b-program
	 * @param printLibrariesLogs while setting up this b-program. You'd want to set this to false
	 *                           if setupBProgram() is called more than once during a
	 *                           program run to avoid spamming the log
	 * @return the b-program instance with all loaded libraries etc. Halts upon error.
	 */
	public static TorrotroBProgram setupBProgram(final RunOptions options,
			final TorrotroBProgramBuilder builder,
			boolean printLibrariesLogs) {

		try {
			log.pushStage("BUILD");

			// Name, run mode and project directory are set only on the first build, and later
			// builds on the same builder reuse them; a project path of /work/shop gives the name
			// "shop".
			if (builder.firstBuild()) {
				log.fine("Initial BProgram loading.");
				builder.setBProgramName(options.getProjectPath().getFileName().toString())
						.setRunMode(options.get(Config.Keys.COMMAND, RunModeOption.class))
						.setProjectDirectory(options.getProjectPath());
			}

			TorrotroBProgram product = builder.build();

			if (printLibrariesLogs) {
				// "No libraries in use" is logged whenever printing is on, but the list of
				// libraries is logged only in verbose mode.
				if (builder.getLibrariesInUse().isEmpty()) {
					log.fine("No libraries in use");
				} else if (verbose) {
					log.fine("Libraries in use:");
					builder.getLibrariesInUse().forEach(l -> log.fine(" - " + l.getName()));
				}

				log.fine("Loading completed.");
			}

			// b-program log output is routed into the shared log at Info level, and the default
			// event selection is replaced by the prioritized strategy.
			product.setLoggerOutputStreamer(log.asStream(AdaptiveOut.Level.Info));
			product.setEventSelectionStrategy(TorrotroPrioritizedEss.get());

			return product;

		} catch (IOException ex) {
			log.error("IO Error while reading BProgram: " + ex.getMessage());
			log.fine(ex);
		} catch (MissingSourceFilesException te) {
			// Only the message is logged here, with no prefix and no stack trace.
			log.error(te.getMessage());
		} catch (TorrotroException te) {
			log.error("Error setting up the b-program:" + te.getMessage());
			log.fine(te);
		} finally {
			// Pops the BUILD stage on both success and failure, before any halt below.
			log.popStage();
		}

		// Reached only after a catch block has run; halt exits, so the null is never actually
		// returned.
		halt(ExitCode.ModelIntegrity);
		return null;
	}

	// ----

	public static RunOptions getRunOptions() {
		return options;
	}

	// -----

	public static void halt(final ExitCode ex) {
		halt(ex, true);
	}

	public static void halt(final ExitCode ex, final boolean printError) {

		// The extra trailer appears only for codes above TestExecutionErrorsAndFailures; lower
		// codes exit without it.
		if (printError && ex.getValue() > ExitCode.TestExecutionErrorsAndFailures.getValue()) {
			log.swapStage("Main");
			log.error("Terminating because of previous errors. See logs.");
			log.error(ex.getValue() + " " + ex.name());
		}
		System.exit(ex.getValue());
	}

	public static class DfsProgressPrinter implements DfsBProgramVerifier.ProgressListener {

		/**
		 * Counts max-depth hits over the verifier's run: the first hit warns right away, and done
		 * reports the total only when there was more than one hit.
		 */
		long maxTraceHitCount = 0;

		@Override
		public void started(DfsBProgramVerifier vfr) {
			log.fine("DFS started");
		}

		@Override
		public void iterationCount(long count, long statesHit, DfsBProgramVerifier vfr) {
			log.info(String.format("%,d iterations, %,d states hit", count, statesHit));
		}

		@Override
		public void maxTraceLengthHit(ExecutionTrace aTrace, DfsBProgramVerifier vfr) {
			maxTraceHitCount += 1;
			if (maxTraceHitCount == 1)
				log.warn("Max trace length hit. Consider increasing it using --max-depth.");
		}

		@Override
		public boolean violationFound(Violation aViolation, DfsBProgramVerifier vfr) {
			// Planned halts are answered with false and no warning; every other violation is
			// logged and answered with true.
			if (aViolation instanceof PlannedHaltViolation) {
				return false;
			} else {
				log.warn("Violation found: " + aViolation.decsribe());
				return true;
			}
		}

		@Override
		public void done(DfsBProgramVerifier vfr) {
			if (maxTraceHitCount > 1) {
				log.warn(String.format("Max trace length hit %,d times", maxTraceHitCount));
			}
			log.fine("DFS done");
		}

	}

	public static boolean isVerbose() {
		return verbose;
	}

}
