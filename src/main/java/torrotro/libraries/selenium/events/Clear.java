/*
 * Empties the input element found by the given selectors in the given session and reports ok.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class Clear extends SeleniumEvent {
    private static final long serialVersionUID = 4813387230063549554L;
    private Clear() {
        super("");
    }
    public Clear(final String session, final List<String> selectors) {
        super("Clear [session=" + session + " selectors=" + StringUtils.listToString(selectors) + "]");
        this.session = session;
        this.selectors = selectors;
    }
    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // A missing session or element throws from here, and the actuator turns the exception into
        // a report entry.
        WebElement element = getElement(driver, selectors);
        element.clear();
        return ActuationSummary.ok();
    }
}
