/*
 * Sends Shift+Tab to the element found by the selectors in a browser session, which normally moves
 * keyboard focus to the previous focusable element.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class PressShiftTabKey extends SeleniumEvent {

	private static final long serialVersionUID = -58649815723413825L;

	private PressShiftTabKey() {
		super("");
	}

	public PressShiftTabKey(final String session, final List<String> selectors) {
		super("PressShiftTabKey [session=" + session + " selectors=" + StringUtils.listToString(selectors)
				+ " ]");
		this.session = session;
		this.selectors = selectors;
	}

	@Override
	public ActuationSummary execute(RunOptions runOptions) {
		final RemoteWebDriver driver = SessionManager.getDriver(session);
		final WebElement element = getElement(driver, selectors);
		// Selenium holds a modifier key sent in sendKeys until the call ends, so TAB is typed with
		// Shift down and Shift is released afterwards.
		element.sendKeys(Keys.LEFT_SHIFT, Keys.TAB);
		return ActuationSummary.ok();
	}
}
