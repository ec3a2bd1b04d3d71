/*
 * Blocks until an element the selectors find stops being visible, polling the session's driver
 * every 200 ms through a FluentWait. The element must be present when execute starts, since it is
 * looked up once before the wait.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class WaitForInvisibility extends SeleniumEvent {

    private static final long serialVersionUID = 4813353923549554L;

    /**
     * Null leaves FluentWait's default timeout in place.
     */
    private Integer timeoutInMillis;

    private WaitForInvisibility() {
        super("");
    }

    public WaitForInvisibility(final String session, final List<String> selectors, Integer aTimeout) {
        super("WaitForInvisibility [session=" + session +
                " selectors=" + StringUtils.listToString(selectors) +
                " timeout=" + aTimeout + "]", session, selectors);
        this.timeoutInMillis = aTimeout;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        FluentWait<RemoteWebDriver> wait = new FluentWait<>(driver)
                .pollingEvery(Duration.ofMillis(200));
        if (timeoutInMillis != null) {
            wait = wait.withTimeout(Duration.ofMillis(timeoutInMillis));
        }
        // invisibilityOf also succeeds once the element is detached from the page. A timeout
        // throws TimeoutException out of execute, and getElement throws earlier if no selector
        // matches.
        wait.until(ExpectedConditions.invisibilityOf(getElement(driver, selectors)));
        return ActuationSummary.ok();
    }

    public Integer getTimeoutInMillis() {
        return timeoutInMillis;
    }

    public void setTimeoutInMillis(Integer timeoutInMillis) {
        this.timeoutInMillis = timeoutInMillis;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With a 500 ms timeout: 41 * 7 + 500 = 787, then multiplied by the parent hash.
        hash = 41 * hash + Objects.hashCode(this.timeoutInMillis);
        return hash * super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WaitForInvisibility other = (WaitForInvisibility) obj;
        if (!Objects.equals(this.timeoutInMillis, other.timeoutInMillis)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        return true;
    }
}
