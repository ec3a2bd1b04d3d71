/*
 * Waits for a JavaScript alert in a browser session, then accepts or dismisses it, optionally
 * typing text into a prompt before accepting. The wait lasts up to timeoutMillis, and the prompt
 * text has runtime values evaluated only when execute runs.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;

import org.openqa.selenium.Alert;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.runmodes.TestExecutionMode;

public class HandleAlert extends SeleniumEvent {

    public enum AlertAction {
        ACCEPT,
        DISMISS
    }

    private static final long serialVersionUID = -2259804891096956783L;
    /**
     * Upper bound for waiting for the alert, in milliseconds; the setters let it be changed after
     * construction.
     */
    private int timeoutMillis = 0;
    private AlertAction action = null;
    /**
     * Only used when accepting; null means nothing is typed into the prompt.
     */
    private String promptText = null;

    private HandleAlert() {
        super("");
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public AlertAction getAction() {
        return action;
    }

    public String getPromptText() {
        return promptText;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setAction(AlertAction action) {
        this.action = action;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
    }

    /**
     * Builds the event without prompt text, so an accepted alert is just confirmed.
     */
    public HandleAlert(final String session, final AlertAction action, final int timeoutMillis) {
        this(session, action, timeoutMillis, null);
    }
    
    public HandleAlert(final String session, final AlertAction action, final int timeoutMillis, String promptText) {
        super("HandleAlert [session=" + session + ", action=" + action + ", timeoutMillis=" + timeoutMillis + "promptText=" + promptText + "]");
        this.action = action;
        this.session = session;
        this.timeoutMillis = timeoutMillis; 
        this.promptText = promptText;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        final RemoteWebDriver driver = SessionManager.getDriver(session);
        // If no alert appears within the timeout, WebDriverWait throws a TimeoutException and
        // execute returns no summary.
        final Alert alert = new WebDriverWait(driver, Duration.ofMillis(timeoutMillis))
            .until(ExpectedConditions.alertIsPresent());
        
        // Any action other than ACCEPT, including null, falls through to dismiss.
        if (action == AlertAction.ACCEPT) {
            if (promptText != null) {
                alert.sendKeys(TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(promptText));
            }
            alert.accept();
        } else {
            alert.dismiss();
        }
        return ActuationSummary.ok();
    }

}
