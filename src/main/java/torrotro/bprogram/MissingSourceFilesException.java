package torrotro.bprogram;

import torrotro.TorrotroException;

/**
 * The project holds no source files to build a b-program from.
 */
public class MissingSourceFilesException extends TorrotroException {

	/**
	 * The message names the path that was searched.
	 */
	public MissingSourceFilesException(String projectPath) {
		super("No source files found at " + projectPath);
	}
}
