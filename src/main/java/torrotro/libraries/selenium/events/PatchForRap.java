/*
 * Injects a JavaScript patch read from a bundled resource into a browser session's page, then
 * waits until the page reports no pending request. After the script runs it pauses briefly, then
 * polls isRequestPending, which reads RapBot.busy from the page, for up to two seconds.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.ResourceUtils;

public class PatchForRap extends SeleniumEvent {

	private static final String JS_RAP_PATCH_PATH = "libs/selenium-RapBot.js";

	private PatchForRap() {
		super("");
	}
	
	public PatchForRap(String aSession) {
		super("PatchRap [session=" + aSession + "]");
		this.session = aSession;
	}

	@Override
	public ActuationSummary execute(final RunOptions runOptions) {
		final String patchScript = ResourceUtils.readString(JS_RAP_PATCH_PATH);
		final RemoteWebDriver driver = SessionManager.getDriver(session);
		driver.executeScript(patchScript);
		// A 120 ms pause comes before the first poll; an interrupt re-sets the thread's interrupt
		// flag and ends the event with an error summary.
		try {
			Thread.sleep(120);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return ActuationSummary.error(e);
		}
		final WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(2L));
		// If the flag stays true for two seconds, the wait throws a TimeoutException.
		wait.until((drvr) -> !isRequestPending(drvr));
		return ActuationSummary.ok();
	}

	public boolean isRequestPending(WebDriver driver) {
		if (driver instanceof JavascriptExecutor) {
			String script = "return RapBot.busy;";
			JavascriptExecutor executer = (JavascriptExecutor) driver;
			return (Boolean) executer.executeScript(script, (Object) null);
		} else {
			throw new IllegalStateException("This driver does not support JavaScript execution.");
		}
	}

}
