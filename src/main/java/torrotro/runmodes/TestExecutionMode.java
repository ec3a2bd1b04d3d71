/*
 * Runs a behavioral program's tests in one of three modes, chosen by the run source. The modes are
 * a single random run, a replay of one trace read from run storage by run id, or a list of traces
 * decoded from a source file. go calls internalSetup to build the program, reporter and actuation
 * handler. It runs optional SETUP and TEARDOWN commands around the whole suite, and BEFORE_TEST
 * plus AFTER_SUCCESS or AFTER_FAILURE around each test. failTest stores a reason in failReason,
 * and the per-test code reads it to choose the result and the after-test script. At the end, the
 * reporter's error and failure flags decide the process exit code.
 */
package torrotro.runmodes;

import static torrotro.Main.halt;
import static torrotro.Main.isVerbose;
import static torrotro.reports.ActuationResult.RESULT.ERROR;
import static torrotro.reports.ActuationResult.RESULT.FAIL;
import static torrotro.reports.ActuationResult.RESULT.SUCCESS;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;
import org.apache.commons.io.output.TeeOutputStream;
import org.mozilla.javascript.Context;

import torrotro.AdaptiveOut.Level;
import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config.Keys;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationResult;
import torrotro.reports.ActuationResult.RESULT;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionSummary;
import torrotro.reports.JUnitReporter;
import torrotro.reports.ScriptSummary;
import torrotro.reports.reporterV2.LogReporter;
import torrotro.reports.reporterV2.MultiReporter;
import torrotro.reports.reporterV2.StorageReporter;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.reports.reporterV2.db.DbTraceDecoder;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.runmodes.testexecution.ActuationEventHandler;
import torrotro.runmodes.testexecution.ActuationHandler;
import torrotro.runmodes.testexecution.DryRunActuationHandler;
import torrotro.runmodes.testexecution.ExecutionProgressPrinter;
import torrotro.runmodes.testexecution.LimitEventNumberListener;
import torrotro.runmodes.testexecution.RunTimeValueManager;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.util.StreamConnector;

public class TestExecutionMode implements RunMode {
	/**
	 * Static and replaced at the start of each test, so the static getter always returns the
	 * manager of the most recently started test.
	 */
	public static RunTimeValueManager runTimeValueManager;
	private TorrotroBProgram bprog;
	private JUnitReporter junitReporter;
	private ActuationHandler actuationHandler;
	private SuiteExecutionReporter reporter;
	/**
	 * Null means the current test has not failed. internalSetup and each runSingleTest reset it to
	 * null; failTest and exception handling set it.
	 */
	protected final AtomicReference<ExecutionSummary> failReason = new AtomicReference<>();

	/**
	 * Clears any earlier failure reason and builds the program. On a dry run, both reporting and
	 * actuation go to a log reporter; otherwise a multi-reporter and an event-driven handler are
	 * used, with this instance passed so the handler can report failures back.
	 */
	protected void internalSetup(RunOptions options) throws TorrotroException {
		failReason.set(null);
		final var torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
		bprog = Main.setupBProgram(options, torrotroBProgramBuilder);
		if (options.get(Keys.DRY_RUN, Boolean.class)) {
			reporter = new LogReporter();
			actuationHandler = new DryRunActuationHandler(new LogReporter());
		} else {
			reporter = createReporter();
			// getReporter() reads the field assigned on the previous line, so the reporter must be
			// set before the handler is built.
			actuationHandler = new ActuationEventHandler(getReporter(), this);
		}
		// Each library in use may supply an actuator for these options; libraries returning an
		// empty Optional are skipped, and the rest are registered on the handler.
		torrotroBProgramBuilder.getLibrariesInUse().stream() //
				.map(library -> library.getActuator(options)) //
				.filter(Optional::isPresent) //
				.map(Optional::get) //
				.forEach(actuationHandler::addActuator);
		// With this left null, internalTearDown skips all JUnit output.
		junitReporter = null; // JUnit reporting is turned off.
	}

	/**
	 * Sends each reporting call to both a log reporter and a storage reporter; the storage
	 * reporter is configured from Main.options, not from the options passed to go.
	 */
	private SuiteExecutionReporter createReporter() throws TorrotroException {
		var multi = new MultiReporter();
		multi.addReporter(new LogReporter());
		multi.addReporter(new StorageReporter(Main.options));
		return multi;
	}

	/**
	 * Entry point for the run mode, wrapping the whole suite: validate the run source and id, set
	 * up, run SETUP, run the tests for the chosen source, run TEARDOWN, then finish reporting and
	 * map the outcome to an exit code.
	 */
	@Override
	@SneakyThrows
	public void go(RunOptions options) throws TorrotroException {
		Main.log.swapStage("RUN");
		Main.log.info("Preparing to run");
		// A missing run source means a single random run.
		String runSource = options.getOptional(Keys.RUN_SOURCE, String.class).orElse(":random");
		Optional<Integer> runId = options.getOptional(Keys.RUN_ID, Integer.class);
		String projectName = options.getProjectPath().getFileName().toString();
		StorageDriver db = null;
		// -1 is only a placeholder: the checks below halt any :log run without an id, so -1 never
		// reaches the storage lookup.
		int runIdValue = runId.orElse(-1);
		if (runId.isEmpty() && ":log".equals(runSource)) {
			Main.log.error("Run source :log requires specifying a run id, via --run-id");
			halt(ExitCode.BadRequest);
		}
		// Run ids are 1-based; for example, --run-id 0 halts with BadRequest.
		if (runId.isPresent() && runIdValue <= 0) {
			Main.log.error("Run ids must be 1 or larger.");
			halt(ExitCode.BadRequest);
		}
		try {
			// The Rhino context stays open across setup, all tests and TEARDOWN, and is closed
			// before the finally block runs.
			try (Context context = BPjs.enterRhinoContext()) {
				internalSetup(options);
				getReporter().suiteStarted(projectName, LocalDateTime.now(), runSource);
				// Before executing any tests, perform SETUP. Fail if there is an error.
				runIfSpecified(options, Keys.SETUP).ifPresent(script -> {
					getReporter().suiteScriptPerformed(script.getHeadline(), script.getScript(),
							script.getScriptOutput(), script.getExitCode(), script.getResult());
					if (script.getResult().notOk()) {
						Main.log.error(
								String.format("Due to the %s failure, this test is ending.", Keys.SETUP.getPrettyName()));
						halt(ExitCode.ExecutionError);
					}
				});
				switch (runSource) {
					case ":random" -> {
						Main.log.pushStage("random");
						runRandomTest(options, context);
					}
					case ":log" -> {
						Main.log.pushStage("log:" + runIdValue);
						// Assigned to the outer variable so the finally block can close it even if
						// the replay throws.
						db = new SqliteStorageDriver(options);
						List<EventSelectionEntry> eventsEntries = db.getRunTrace(runIdValue);
						// An empty stored trace is treated as an unknown run id.
						if (eventsEntries.isEmpty()) {
							throw new TorrotroException(String.format(
									"Illegal test Id number: %d, please check test Id number.", runIdValue));
						}
						// The program must be set up before decoding, because entries are
						// converted into events against its global scope.
						getBprog().setup();
						List<BEvent> events = DbTraceDecoder.convertToEvents(eventsEntries, getBprog().getGlobalScope());
						runSingleTest(options, runIdValue, events, context);
					}
					default -> {
						Main.log.pushStage(runSource);
						Path sourcePath = options.getRunSourceFilePath(Keys.RUN_SOURCE);
						if (sourcePath == null || !Files.exists(sourcePath)) {
							String errorMessage = sourcePath == null ? "Missing Source File"
									: "Source File Don't exists: " + sourcePath.toAbsolutePath().normalize();
							Main.log.error(errorMessage);
							halt(ExitCode.BadRequest);
						}
						List<List<BEvent>> tests = getSourceBEvents(sourcePath);
						if (runId.isPresent()) {
							// Selects one test by its 1-based id; for example, id 3 of 5 tests
							// gives subList(2, 3), the third test only. An id above the test count
							// throws.
							if (runIdValue > tests.size()) {
								throw new TorrotroException(String.format(
										"Illegal test Id number: %d, please check test Id number.", runIdValue));
							}
							tests = tests.subList(runIdValue - 1, runIdValue);
						}
						Main.log.info(String.format("Read %d tests from %s", tests.size(),
								options.getRunSourceFilePath(Keys.RUN_SOURCE)));
						runTestList(options, tests, context);
					}
				}
				// Pops the stage pushed by whichever case ran.
				Main.log.popStage();
				// After all tests have run, run TEARDOWN.
				runIfSpecified(options, Keys.TEARDOWN).ifPresent(script -> getReporter().suiteScriptPerformed(
						script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(),
						script.getResult()));
			}
		} catch (TorrotroException ex) {
			// The message is prefixed and rethrown; the finally block still completes reporting
			// and may halt with its own exit code.
			throw new TorrotroException("Error on Execution: " + ex.getMessage(), ex);
		} finally {
			// The order matters: close storage, mark the suite complete, close the reporter in
			// internalTearDown, and only then read the reporter's error and failure flags.
			if (db != null) {
				db.close();
			}
			if (getReporter() != null) {
				getReporter().suiteCompleted();
			}
			internalTearDown(options);
			if (getReporter() != null) {
				boolean errorsSeen = getReporter().isHadErrors(), failuresSeen = getReporter().isHadFailures();
				// Errors and failures together give TestExecutionErrorsAndFailures, errors alone
				// give TestExecutionErrors, failures alone give TestFailuresFound. Only AllGood
				// lets go return without halting.
				ExitCode finalCode = errorsSeen && failuresSeen ? ExitCode.TestExecutionErrorsAndFailures
						: errorsSeen ? ExitCode.TestExecutionErrors //
								: failuresSeen ? ExitCode.TestFailuresFound : ExitCode.AllGood;
				if (finalCode != ExitCode.AllGood)
					halt(finalCode);
			} else {
				// The reporter is still null here when internalSetup threw before assigning it.
				Main.log.error("Error saving execution results.");
				halt(ExitCode.ExecutionError);
			}
		}
	}

	/**
	 * Sets up the program so the codec can resolve events in its global scope; the result holds
	 * one event list per test, in file order.
	 */
	private List<List<BEvent>> getSourceBEvents(Path path) throws TorrotroException {
		getBprog().setup();
		JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(getBprog().getGlobalScope());
		return jsonTraceCodec.decode(path);
	}

	/**
	 * Records why the current test failed and switches the handler into failed-test mode. A later
	 * call overwrites an earlier reason.
	 */
	public void failTest(ExecutionSummary reason) {
		failReason.set(reason);
		getActuationHandler().setFailedTestMode(true);
	}

	/**
	 * Closes the reporter. JUnit output is produced only when a JUnit reporter exists and a report
	 * file is configured; write errors are logged, not thrown.
	 */
	private void internalTearDown(RunOptions options) {
		if (getReporter() != null)
			getReporter().close();
		if (getJunitReporter() != null) {
			try {
				getJunitReporter().testRunFinished();
				Optional<String> jUnitReportFileName = options.getOptional(Keys.JUNIT_REPORT_FILE, String.class);
				// Check if a JUnit report file is configured
				if (jUnitReportFileName.isPresent()) {
					Main.log.info("Writing JUnit report to file: " + jUnitReportFileName.get());
					getJunitReporter().writeToFile(jUnitReportFileName.get());
				}
			} catch (IOException e) {
				Main.log.logError(Level.Error, "Error writing JUnit report", e);
			}
		}
	}

	/**
	 * Lets the program runner choose events itself. Three listeners are attached: a progress
	 * printer, the actuation handler, and a listener that caps the run at MAX_LENGTH events.
	 */
	protected void runRandomTest(RunOptions options, Context ct) throws TorrotroException {
		BProgramRunner rnr = new BProgramRunner(getBprog());
		rnr.addListener(new ExecutionProgressPrinter(this));
		rnr.addListener(getActuationHandler());
		rnr.addListener(new LimitEventNumberListener(options.get(Keys.MAX_LENGTH, int.class), rnr));

		LocalDateTime startTime = LocalDateTime.now();
		getReporter().testStarted(startTime);
		getActuationHandler().setup(options);

		// Before executing a test, perform BEFORE_TEST
		runIfSpecified(options, Keys.BEFORE_TEST).ifPresent(script -> {
			getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(),
					script.getExitCode(), script.getResult());
			if (script.getResult().notOk()) {
				failTest(script);
			}
		});
		// Created after BEFORE_TEST has run, just before the runner starts.
		runTimeValueManager = new RunTimeValueManager(ct, getBprog());

		try {
			rnr.run();
			// After the test, run AFTER_SUCCESS or AFTER_FAILURE, depending on the outcome
			Keys key = failReason.get() == null ? Keys.AFTER_SUCCESS : Keys.AFTER_FAILURE;
			runIfSpecified(options, key).ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(),
					script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));
		} catch (Exception e) {
			// After a failed test, run AFTER_FAILURE
			Main.log.logError(e);
			// The error is recorded before AFTER_FAILURE runs; failTest then replaces it and also
			// puts the handler into failed-test mode.
			failReason.set(new ActuationSummary(ActuationResult.error(e)));
			runIfSpecified(options, Keys.AFTER_FAILURE)
					.ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(),
							script.getScriptOutput(), script.getExitCode(), script.getResult()));
			failTest(ActuationSummary.error(e));
		} finally {
			// Runs whether or not the run threw, so the handler is cleaned and the test is always
			// reported, with a result derived from failReason.
			getActuationHandler().clean();
			getReporter().testCompleted(startTime, LocalDateTime.now(), getRunResult());
		}
	}

	/**
	 * Adapts a numeric test id to the string id used in log messages.
	 */
	protected void runSingleTest(RunOptions options, int runId, List<BEvent> events, Context ct)
			throws TorrotroException {
		runSingleTest(options, Integer.toString(runId), events, ct);
	}

	/**
	 * Replays a fixed event list instead of letting the runner choose. Per-event exceptions are
	 * caught in runEvents, but exceptions from scripts or the reporter propagate with no cleanup.
	 */
	protected void runSingleTest(RunOptions options, String runId, List<BEvent> events, Context ct)
			throws TorrotroException {
		runTimeValueManager = new RunTimeValueManager(ct, getBprog());
		LocalDateTime startTime = LocalDateTime.now();
		getReporter().testStarted(startTime);
		getActuationHandler().setup(options);
		// Reset per test so that one test's failure does not carry into the next test of a list.
		failReason.set(null);
		runIfSpecified(options, Keys.BEFORE_TEST).ifPresent(script -> {
			getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(),
					script.getExitCode(), script.getResult());
			if (script.getResult().notOk()) {
				failTest(script);
			}
		});
		// A BEFORE_TEST failure affects the result only through runEvents reading failReason after
		// an event; an empty event list always yields SUCCESS.
		RESULT result = runEvents(runId, events);
		LocalDateTime endTime = LocalDateTime.now();
		// FAIL and ERROR choose AFTER_FAILURE; every other result type chooses AFTER_SUCCESS.
		if (result == FAIL || result == ERROR) {
			runIfSpecified(options, Keys.AFTER_FAILURE)
					.ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(),
							script.getScriptOutput(), script.getExitCode(), script.getResult()));
		} else {
			runIfSpecified(options, Keys.AFTER_SUCCESS)
					.ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(),
							script.getScriptOutput(), script.getExitCode(), script.getResult()));
		}
		getActuationHandler().clean();
		getReporter().testCompleted(startTime, endTime, result);
	}

	/**
	 * Actuates every event in order and does not stop after a failure; later events run in
	 * failed-test mode. The returned result is the last one set. For example, an exception on
	 * event 2 sets ERROR, but if failReason is non-null, event 3 replaces ERROR with that reason's
	 * type.
	 */
	protected RESULT runEvents(String runId, List<BEvent> events) {
		RESULT result = SUCCESS;
		for (BEvent event : events) {
			try {
				getActuationHandler().eventSelected(getBprog(), event);
				if (failReason.get() != null) {
					getActuationHandler().setFailedTestMode(true);
					ExecutionSummary reason = failReason.get();
					result = reason.getResult().getType();
				}
			} catch (Exception ex) {
				Main.log.error("Fail running test id " + runId).logError(ex);
				getActuationHandler().setFailedTestMode(true);
				result = ERROR;
			}
		}
		return result;
	}

	/**
	 * Runs a list of tests.
	 * 
	 * @param options
	 * @param tests   The list of tests to run.
	 * @param ct      The BP runtime {@link Context}
	 * @throws TorrotroException If an exception occurs during the execution of any
	 *                          of the tests.
	 */
	protected void runTestList(RunOptions options, List<List<BEvent>> tests, Context ct) throws TorrotroException {
		for (int i = 0; i < tests.size(); i++) {
			int testNumber = i + 1;
			Main.log.swapStage("TEST-" + testNumber);
			// Integer percentage used to thin the logging. With 20 tests, only tests 2, 4, …, 20
			// are logged; with 3 tests (33, 66, 100 percent), only test 3 is logged, unless
			// verbose.
			int percentage = (testNumber * 100) / tests.size();
			if (isVerbose() || percentage % 10 == 0)
				Main.log.info("Executing test number " + testNumber);
			runSingleTest(options, testNumber, tests.get(i), ct);
		}
	}

	/**
	 * No stored reason means SUCCESS; otherwise the result type of the stored reason.
	 */
	private RESULT getRunResult() {
		ExecutionSummary whyFail = failReason.get();
		return whyFail == null ? SUCCESS : whyFail.getResult().getType();
	}

	/**
	 * Determines if the execution should run the given script, and executes it if
	 * yes. The script is determined by the key {@code key}, where acceptable values
	 * are {@link Keys#BEFORE_TEST}, {@link Keys#AFTER_SUCCESS},
	 * {@link Keys#AFTER_FAILURE}, {@link Keys#SETUP} and {@link Keys#TEARDOWN}.
	 * No script is run during a dry run.
	 * 
	 * @param options
	 * @param key
	 * @return The {@link Optional} value that holds the summary of the executed
	 *         script, or {@link Optional#empty()} if no script was run, i.e. on a
	 *         dry run or when the key has no script specified.
	 * @throws TorrotroException
	 * @throws IllegalArgumentException If a key isn't within the range specified
	 *                                  above.
	 */
	protected Optional<ScriptSummary> runIfSpecified(RunOptions options, Keys key) throws TorrotroException {
		// The dry-run check comes first, so on a dry run even an unsupported key returns empty
		// without throwing.
		if (options.get(Keys.DRY_RUN, boolean.class)) {
			// don't run external scripts during a dry run of the test.
			return Optional.empty();
		}
		if (!EnumSet.of(Keys.BEFORE_TEST, Keys.AFTER_FAILURE, Keys.AFTER_SUCCESS, Keys.SETUP, Keys.TEARDOWN)
				.contains(key)) {
			throw new IllegalArgumentException("Accepted keys are only for test-related scripts");
		}
		// A key with no configured command returns empty, so nothing runs.
		Optional<String> specifiedScript = options.getOptional(key, String.class);
		return specifiedScript.map(script -> executeProcess(key.getPrettyName(), script));
	}

	/**
	 * Runs the command through Runtime.exec, which splits it on whitespace and does not use a
	 * shell. Stdout and stderr are copied into one shared buffer, with stdout also logged at Fine
	 * and stderr at Error. That buffer becomes the script output in the summary.
	 */
	private ScriptSummary executeProcess(String commandTitle, String command) {
		ScriptSummary scriptSummary;
		var outputStream = new ByteArrayOutputStream();
		try {
			Main.log.info("Running " + commandTitle + " command: " + command);
			Process process = Runtime.getRuntime().exec(command);
			Main.log.pushStage(commandTitle);
			OutputStream outputStreamErr = new TeeOutputStream(outputStream, Main.log.asStream(Level.Error));
			OutputStream outputStreamFine = new TeeOutputStream(outputStream, Main.log.asStream(Level.Fine));
			var errStreamGobbler = new StreamConnector(process.getErrorStream(), outputStreamErr);
			var outStreamGobbler = new StreamConnector(process.getInputStream(), outputStreamFine);
			// Both streams are drained on their own threads before waitFor, so a process filling
			// its pipe buffers cannot block forever.
			outStreamGobbler.start();
			errStreamGobbler.start();
			Main.log.info("After running " + commandTitle + " command: " + command);
			int exitCode = process.waitFor();
			// Waiting for both copiers after exit ensures the buffer holds all output before
			// toByteArray reads it.
			outStreamGobbler.await();
			errStreamGobbler.await();
			Main.log.popStage();
			// A nonzero exit code becomes a FAIL result carrying that code; zero is SUCCESS.
			if (exitCode != 0) {
				String failMessage = "Running " + commandTitle + " exit with an error (exit code = " + exitCode + ")";
				scriptSummary = new ScriptSummary(commandTitle, command, outputStream.toByteArray(), exitCode,
						ActuationResult.fail(failMessage));
			} else {
				scriptSummary = new ScriptSummary(commandTitle, command, outputStream.toByteArray(), exitCode,
						ActuationResult.SUCCESS);
			}
		} catch (IOException | InterruptedException e) {
			// A launch or interrupt error is reported with exit code -1, an error result, and
			// whatever output was captured so far.
			scriptSummary = new ScriptSummary(commandTitle, command, outputStream.toByteArray(), -1,
					ActuationResult.error(e));
		}
		return scriptSummary;
	}

	public ActuationHandler getActuationHandler() {
		return actuationHandler;
	}

	public void setActuationHandler(ActuationHandler actuationHandler) {
		this.actuationHandler = actuationHandler;
	}

	public static RunTimeValueManager getRunTimeValueManager() {
		return runTimeValueManager;
	}

	protected TorrotroBProgram getBprog() {
		return bprog;
	}

	protected JUnitReporter getJunitReporter() {
		return junitReporter;
	}

	protected SuiteExecutionReporter getReporter() {
		return reporter;
	}
}
