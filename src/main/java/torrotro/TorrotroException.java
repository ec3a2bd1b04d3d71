package torrotro;

/**
 * An error in the program's own work, reported to the user by {@link Main}.
 */
public class TorrotroException extends Exception {

	public TorrotroException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so its stack trace stays available.
	 */
	public TorrotroException(String message, Throwable cause) {
		super(message, cause);
	}
}
