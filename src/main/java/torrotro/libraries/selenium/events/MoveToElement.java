/*
 * Moves the mouse pointer of a browser session onto the element found by the selectors, without
 * clicking, and reports success.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class MoveToElement extends SeleniumEvent {

	private static final long serialVersionUID = 48131723006973922L;

	private MoveToElement() {
		super("");
	}

	public MoveToElement(final String session, final List<String> selectors) {
		super("MoveToElement [session=" + session + " selectors=" + StringUtils.listToString(selectors)
				+ " ]");
		this.session = session;
		this.selectors = selectors;
	}

	@Override
	public ActuationSummary execute(RunOptions runOptions) {
		final RemoteWebDriver driver = SessionManager.getDriver(session);
		// A fresh Actions builder on each run carries no queued actions over from an earlier
		// execution.
		final Actions actions = new Actions(driver);
		final WebElement target = getElement(driver, selectors);

		// The chain is only sent to the browser by perform(); the pointer lands on the centre of
		// the element.
		actions.moveToElement(target).perform();
		return ActuationSummary.ok();
	}

}
