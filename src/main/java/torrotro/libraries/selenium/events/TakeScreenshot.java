/*
 * Captures the session's current page as PNG bytes and returns them as an image artifact in the
 * success summary.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;

public class TakeScreenshot extends SeleniumEvent {

    private static final long serialVersionUID = -1534454998168602084L;

    private TakeScreenshot() {
        // this is used by the driver deserialization properly
        super("", false);
    }

    public TakeScreenshot (final String session) {
        // takePicture is false because execute already returns the screenshot, so takePicture()
        // yields nothing for this event.
        super("TakeScreenshot [session=" + session + "]", false);
        this.session = session;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        byte[] src = driver.getScreenshotAs(OutputType.BYTES);
        ActuationSummary record = ActuationSummary.ok();
        // The artifact is labelled with the session key, e.g. "Session main".
        record.add(new LoggerArtifact("Session " + session, src, "image/png"));
        return record;
    }
}
