/*
 * Moves a session's driver focus into a frame or back to the top-level document, which changes
 * where every later lookup in that session searches.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class SwitchFrame extends SeleniumEvent {
	private static final long serialVersionUID = 4813387230063549554L;
	
	private SwitchFrame() {
		// this is being used by the driver deserialization properly
		super("");
	}
	
    public SwitchFrame(final String session, final List<String> selectors) {
    	super("SwitchFrame [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]");
    	this.session = session;
    	this.selectors = selectors;
    }

	@Override
	public ActuationSummary execute(final RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
		// Any selector exactly equal to "Main Frame" selects the top-level document, even when
		// other selectors are listed, and no lookup happens then.
		if (selectors.stream().anyMatch("Main Frame"::equals)) {
			driver.switchTo().defaultContent();
        } else {
            // If no selector matches, getElement throws and the focus stays where it was.
            WebElement element = getElement(driver, selectors);
			driver.switchTo().frame(element);
		}

		return ActuationSummary.ok();
	}
	
}
