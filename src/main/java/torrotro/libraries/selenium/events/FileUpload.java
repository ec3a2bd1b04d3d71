/*
 * Uploads files through a page element of a browser session by typing their paths into it. Each
 * stored path has runtime values evaluated, is adjusted to the project by the run options and made
 * absolute; the results are joined with newlines and sent in one sendKeys call to the element the
 * selectors find.
 */
package torrotro.libraries.selenium.events;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.runmodes.TestExecutionMode;
import torrotro.util.StringUtils;

public class FileUpload extends SeleniumEvent {

	private static final long serialVersionUID = -7893195648904779779L;
	private final String[] files;

	/**
	 * Leaves files empty, which the public constructor rejects; with an empty array the reduce in
	 * execute yields nothing, so no element is looked up and nothing is sent.
	 */
	private FileUpload() {
		super("");
		files = new String[0];
	}

	public String[] getFiles() {
		return files;
	}

	public FileUpload(final String session, final List<String> selectors, final String... files) {
		super("FileUpload [session=" + session + " selectors=" + StringUtils.listToString(selectors)
				+ " filePath=" + Arrays.toString(files) + "]");
		this.session = session;
		this.selectors = selectors;
		if (files.length == 0) {
			throw new IllegalArgumentException("No files to upload");
		} else {
			this.files = files;
		}
	}

	@Override
	public ActuationSummary execute(RunOptions runOptions) {
		final RemoteWebDriver driver = SessionManager.getDriver(session);

		Arrays.stream(files)
			.map(path -> TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(path))
			.map(path -> runOptions.adjustPathToProject(Paths.get(path)))
			.map(Path::toAbsolutePath)
			.map(Path::toString)
			.reduce((a, b) -> a + "\n" + b) // several files are sent as newline-separated paths
			.ifPresent(fileString -> {
				final var element = getElement(driver, selectors);
				element.sendKeys(fileString);
			});

		return ActuationSummary.ok();
	}
}
