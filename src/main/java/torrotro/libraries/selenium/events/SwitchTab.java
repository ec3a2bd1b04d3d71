/*
 * Moves a session's driver focus to one of its open windows, picked by position in the driver's
 * window-handle set.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class SwitchTab extends SeleniumEvent {
	private static final long serialVersionUID = 4813387230063549554L;
	
	/**
	 * Zero-based position into the window handles.
	 */
	private int tabIndex;
	
	private SwitchTab() {
		// this is being used by the driver deserialization properly
		super("");
	}

	public int getTabIndex() {
		return tabIndex;
	}

	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}

	public SwitchTab(final String session, int tabIndex) {
    	super("SwitchTab [session=" + session + " tabIndex=" + tabIndex + " ]");
    	this.session = session;
    	this.tabIndex = tabIndex;
    }

	@Override
	public ActuationSummary execute(final RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
		// The index follows the iteration order of the returned handle set. An index outside 0 to
		// count-1 throws ArrayIndexOutOfBoundsException.
		driver.switchTo().window((String)driver.getWindowHandles().toArray()[tabIndex]);

		return ActuationSummary.ok();
	}
	
}
