/*
 * Keeps the offending file's path apart from the problem text. The path can be set after
 * construction, and the problem is also the exception message.
 */
package torrotro.configs;

import torrotro.TorrotroException;

/**
 * A problem in a configuration file.
 */
public class BadConfigurationException extends TorrotroException {

	private String filePath;
	private final String problem;

	public BadConfigurationException(String filePath, String problem) {
		super(problem);
		this.filePath = filePath;
		this.problem = problem;
	}

	public String getProblem() {
		return problem;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
