/*
 * Moves a browser session one step forward in its history, like the browser's forward button, and
 * reports success.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Forward extends SeleniumEvent {

    private static final long serialVersionUID = -2597810466696997436L;

    private Forward() {
        super("");
    }

    public Forward(final String session) {
        super("Forward [session=" + session + "]");
        this.session = session;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        // The driver is looked up by session name on each run, so the event keeps only the name.
        final RemoteWebDriver driver = SessionManager.getDriver(session);
        driver.navigate().forward();
        return ActuationSummary.ok();
    }

}
