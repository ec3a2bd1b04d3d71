package torrotro;

/**
 * The program's exit codes. The test results come first, so that {@link Main#halt(ExitCode, boolean)}
 * reports as errors only the codes above {@link #TestExecutionErrorsAndFailures}.
 */
public enum ExitCode {
	AllGood,
	TestFailuresFound,
	TestExecutionErrors,
	TestExecutionErrorsAndFailures,
	BadRequest,
	ExecutionError,
	IOError,
	JSError,
	ModelIntegrity;

	public int getValue() {
		// The ordinal is the exit value, so reordering or inserting constants changes the codes.
		return ordinal();
	}
}
