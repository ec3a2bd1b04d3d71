/*
 * Scrolls either the whole window of a browser session to its bottom or, when selectors are given,
 * the found element into view.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

@Deprecated
public class ScrollToBottom extends SeleniumEvent {

	private static final long serialVersionUID = -58649815723413825L;

	private ScrollToBottom() {
		super("");
	}

	public ScrollToBottom(final String session, List<String> selectors) {
		super("ScrollToBottom [session=" + session + " selectors=" + StringUtils.listToString(selectors)
				+ " ]");
		this.session = session;
		this.selectors = selectors;
	}

	@Override
	public ActuationSummary execute(RunOptions runOptions) {
		final RemoteWebDriver driver = SessionManager.getDriver(session);
		// An empty selector list selects the window case, which runs the same script as the BOTTOM
		// type of Scroll; otherwise the element's scrollIntoView() call aligns its top with the
		// top of its scrollable area by default.
		if (selectors.size() == 0) {
			driver.executeScript("window.scrollTo(0, document.body.scrollHeight)");
		} else {
			final WebElement ele = getElement(driver, selectors);
			driver.executeScript("arguments[0].scrollIntoView();", ele);
		}
		return ActuationSummary.ok();
	}
}
