/*
 * Moves the browser of the given session one step back in its history and reports ok.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

/**
 * Event implementing back operation.
 */
public class Back extends SeleniumEvent {

  private static final long serialVersionUID = 4813387213223121998L;

  private Back() {
    super("");
  }

  public Back(final String session) {
    super("Back [session=" + session + "]");
    this.session = session;
  }

  @Override
  public ActuationSummary execute(RunOptions runOptions) {
    RemoteWebDriver driver = SessionManager.getDriver(session);
    // An unknown session makes getDriver throw before any navigation happens.
    driver.navigate().back();
    return ActuationSummary.ok();
  }
}
