/*
 * Reloads the current page of a browser session through the driver's navigation interface and
 * reports success.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Refresh extends SeleniumEvent {

	private static final long serialVersionUID = 4813387213223332234L;

	private Refresh() {
		super("");
	}

	public Refresh(final String session) {
		super("Refresh [session=" + session + "]");
		this.session = session;
	}

	@Override
	public ActuationSummary execute(RunOptions runOptions) {
		// The driver is fetched by session name at run time; the event keeps only the name.
		final RemoteWebDriver driver = SessionManager.getDriver(session);
		driver.navigate().refresh();
		return ActuationSummary.ok();
	}

}
