/*
 * Waits for a browser alert in one session and then accepts or dismisses it. The script-data
 * constructor reads the action (default ACCEPT), the timeout and an optional promptText, then
 * delegates to the explicit constructor. actuate gets the session's driver and waits up to
 * timeoutMillis for an alert. It types the prompt only when accepting, then reports ok.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.Alert;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class HandleAlert extends SeleniumEventActuator {

	private final int timeoutMillis;
	private final AlertAction action;
	private final String promptText;

	public enum AlertAction {
		ACCEPT, DISMISS
	}

	public HandleAlert(NativeObject data) {
		// The action must spell an enum constant exactly, such as "DISMISS". Any other text makes
		// valueOf throw IllegalArgumentException.
		this(getSession(data), // session
			Optional.ofNullable(data.get("action"))
				.map(v -> AlertAction.valueOf(v.toString()))
				.orElse(AlertAction.ACCEPT), // action
			getTimeout(data).intValue(), // timeout
			Optional.ofNullable(data.get("promptText")).map(String::valueOf)
				.orElse(null)); // promptText
	}

	public HandleAlert(String session, AlertAction action, int timeoutMillis, String promptText) {
		this.action = action;
		this.session = session;
		this.timeoutMillis = timeoutMillis;
		this.promptText = promptText;
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		// If no alert appears within the timeout, the wait throws TimeoutException, so actuate
		// never reaches the ok summary.
		Alert alert = new WebDriverWait(driver, Duration.ofMillis(timeoutMillis))
			.until(ExpectedConditions.alertIsPresent());
		if (action == AlertAction.ACCEPT) {
			// The prompt is evaluated through runtime values at actuation, not at construction,
			// and is ignored when dismissing.
			if (promptText != null) {
				alert.sendKeys(RuntimeValuesManager.getCurrent().evaluateRtvToString(promptText));
			}
			alert.accept();
		} else {
			alert.dismiss();
		}
		return ActuationSummary.ok();
	}

}
