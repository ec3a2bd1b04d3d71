/*
 * Describes one command-line call, which may be a pipeline split on "|" arguments, together with
 * the output pattern and exit codes it must produce, and runs it on demand. execute first puts
 * runtime values into the arguments, then getProcess starts the pipeline in the project directory
 * using getSplittedCommands. The last command's merged output is read on a side thread while
 * execute waits up to waitForInMillis. The output must contain a case-insensitive match of the
 * expected regex and the exit code must be listed; otherwise an error summary is returned, and
 * every outcome carries the output artifact.
 */
package torrotro.libraries.cli.events;

import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import torrotro.Main;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;
import torrotro.runmodes.TestExecutionMode;

public class CLIEvent extends BEvent {
	
	/**
	 * Arguments in order; an element that is exactly "|" separates pipeline stages. execute
	 * replaces each element with its evaluated form, so getName and getCommand show evaluated
	 * arguments after a run.
	 */
	private String[] command;
	/**
	 * Absolute, normalized project path, used as the working directory of every pipeline stage.
	 */
	private final String executionPath;
	/**
	 * Accepted exit codes as doubles; the exit value is widened to double before the lookup, so
	 * exit 0 is matched by 0.0.
	 */
	private List<Double> expectedReturnCodes;
	private String expectedReturnRegexp;
	/**
	 * How long execute waits for the last stage to end before killing it.
	 */
	private int waitForInMillis;
	
	/**
	 * Fills only executionPath; command and the expectations stay null or zero.
	 */
	private CLIEvent() {
		super("");
		this.executionPath = Main.getRunOptions().getProjectPath().normalize().toAbsolutePath().toString();
	}
	
	public CLIEvent(String[] command, List<Double> expectedReturnCodes, String expectedReturnRegexp, int waitForInMillis) {
		super();
		this.command = command;
		this.executionPath = Main.getRunOptions().getProjectPath().normalize().toAbsolutePath().toString();
		this.expectedReturnCodes = expectedReturnCodes;
		this.expectedReturnRegexp = expectedReturnRegexp;
		this.waitForInMillis = waitForInMillis;
	}
	
	@Override
	public String getName() {
		return String.format("CLIEvent(%s)", String.join(" ", command));
	}
	
	public ActuationSummary execute() {
		
		LoggerArtifact outputArtifact = null;
		// toArray(command) fills the given array itself because the list has the same length, so
		// the field is rewritten in place.
		try {
			// Evaluate runtime values in all command arguments, writing the results back into the command array
			Arrays.stream(command)
				.map(argument -> TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(argument))
				.collect(Collectors.toList())
				.toArray(command);
			
			// Returns the last stage; its stdout, with stderr merged, is the output of the whole
			// pipeline.
			Process process = getProcess();
			
			// The output is read while the command runs, so a long output cannot stall it
			FutureTask<byte[]> reading = new FutureTask<>(process.getInputStream()::readAllBytes);
			Thread reader = new Thread(reading);
			reader.setDaemon(true);
			reader.start();
			// On timeout only the last stage is killed here; the onExit hook set in getProcess
			// ends the others, and the TimeoutException falls through to the catch below.
			if (!process.waitFor(waitForInMillis, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				throw new TimeoutException(String.format("The command did not end within %d ms.", waitForInMillis));
			}
			// Blocks until the reader reaches end of stream; the bytes are decoded with the
			// platform default charset.
			byte[] content = reading.get();
			String output = new String(content);
			outputArtifact = new LoggerArtifact("Cli Output", content, "text/plain");
			
			Main.log.fine("Executing command: " + String.join(" ", command));
			Main.log.fine("Exit value: " + process.exitValue());
			Main.log.fine("Output:\n" + output);
			
			// Checking cli output matches expected response. 
			String regex = TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(expectedReturnRegexp);
			// find accepts a match anywhere in the output, ignoring case: the pattern "ok" passes
			// the output "Status: OK\n".
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(output);
			
			boolean matchFound = matcher.find();
			
			if (!matchFound) {
				ActuationSummary error = ActuationSummary.error(new RuntimeException(
					String.format("A CLI call returned the unexpected response:\n%s while expecting: '%s'.", output, regex)));
				error.add(outputArtifact);
				return error;
			}
			
			// Checking cli return code is expected. 
			if (!expectedReturnCodes.contains(((double)process.exitValue()))) {
				ActuationSummary error = ActuationSummary.error(new RuntimeException(
					String.format("A CLI call returned the unexpected response code %d.", process.exitValue())));
				error.add(outputArtifact);
				return error;
			}
		} catch (Exception e) {
			ActuationSummary error = ActuationSummary.error(e);
			error.add(outputArtifact);
			return error;
		}
		// Reached only when both the pattern and the exit code checks pass.
		ActuationSummary result = ActuationSummary.ok();
		result.add(outputArtifact);
		return result;
	}
	
	private Process getProcess() throws IOException, InterruptedException {
		
		List<List<String>> pipelineCommands = getSplittedCommands();
		
		// Each stage runs in executionPath with stderr merged into its stdout, so a middle stage's
		// error text flows into the next stage's input.
		List<ProcessBuilder> builders = pipelineCommands.stream()
			.map(cmd -> new ProcessBuilder(cmd.toArray(new String[0])).directory(new java.io.File(executionPath)).redirectErrorStream(true))
			.collect(Collectors.toList());
		
		// startPipeline links each stage's stdout to the next stage's stdin; only the last stage's
		// output stays readable by the caller.
		List<Process> processes = ProcessBuilder.startPipeline(builders);
		Process lastProcess = processes.get(processes.size() - 1);
		processes.get(0).getOutputStream().close(); // nothing is written to the command's input
		
		// When the last command ends, or is ended, the pipeline's commands still running are ended too
		// (destroying an ended process would close the output that is being read)
		lastProcess.onExit().thenRun(() -> processes.stream().filter(Process::isAlive).forEach(Process::destroyForcibly));
		
		return lastProcess;
	}
	
	/**
	 * Splits on elements equal to "|": ["ls","-l","|","grep","x"] gives
	 * [["ls","-l"],["grep","x"]]. A pipe inside an argument such as "a|b" is not a separator, and
	 * a leading, trailing or doubled "|" yields an empty stage.
	 */
	private List<List<String>> getSplittedCommands() {
		List<List<String>> pipelineCommands = new ArrayList<>();
		List<String> singleCommand = new ArrayList<>();
		
		for (String cm : command) {
			if (cm.equals("|")) {  // We have read an entire command, lets add it to the pipeline
				pipelineCommands.add(singleCommand);
				singleCommand = new ArrayList<>();
			} else {  // No pipe found, continue reading the command
				singleCommand.add(cm);
			}
		}
		pipelineCommands.add(singleCommand); // Add the remainder of the "last" command to the pipeline
		
		return pipelineCommands;
	}
	
	public String[] getCommand() {
		return command;
	}
	
	public void setCommand(String[] command) {
		this.command = command;
	}
	
	public List<Double> getExpectedReturnCodes() {
		return expectedReturnCodes;
	}
	
	public void setExpectedReturnCodes(List<Double> expectedReturnCodes) {
		this.expectedReturnCodes = expectedReturnCodes;
	}
	
	public String getExpectedReturnRegexp() {
		return expectedReturnRegexp;
	}
	
	public void setExpectedReturnRegexp(String expectedReturnRegexp) {
		this.expectedReturnRegexp = expectedReturnRegexp;
	}
	
	public int getWaitForInMillis() {
		return waitForInMillis;
	}
	
	public void setWaitForInMillis(int waitForInMillis) {
		this.waitForInMillis = waitForInMillis;
	}
	
	/**
	 * expectedReturnCodes is left out of the hash; equals still compares them, so equal events
	 * still hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 59 * hash + Arrays.deepHashCode(this.command);
		hash = 59 * hash + Objects.hashCode(this.expectedReturnRegexp);
		hash = 59 * hash + this.waitForInMillis;
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CLIEvent other = (CLIEvent) obj;
		if (this.waitForInMillis != other.waitForInMillis) {
			return false;
		}
		if (!Objects.equals(this.expectedReturnRegexp, other.expectedReturnRegexp)) {
			return false;
		}
		if (!Arrays.deepEquals(this.command, other.command)) {
			return false;
		}
		// The return codes are compared last, through ScriptableUtils.jsEquals rather than
		// List.equals.
		return ScriptableUtils.jsEquals(this.expectedReturnCodes, other.expectedReturnCodes);
	}
}
