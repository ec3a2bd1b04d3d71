/*
 * Verifies that none of the elements named by the given selectors is visible, waiting up to an
 * optional timeout for each to disappear. Selectors are checked in order, and the first one still
 * visible ends the check with a fail naming that selector.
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

public class CheckNonExistance extends SeleniumEvent {
    private static final long serialVersionUID = 1276342122323455L;
    /**
     * Null keeps the FluentWait default timeout instead of setting one.
     */
    private Integer timeoutInMillis;
    private CheckNonExistance() {
        super("CheckNonExistance");
    }
    public CheckNonExistance(final String session, final List<String> selectors, Integer aTimeout) {
        // Session and selectors go to the base constructor here rather than being assigned
        // afterwards.
        super(String.format(
                "CheckNonExistance [session=%s selectors=%s timeout=%s]",
                session, StringUtils.listToString(selectors), aTimeout
        ), session, selectors);
        this.timeoutInMillis = aTimeout;
    }
    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        FluentWait<RemoteWebDriver> wait = new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200));
        if (this.timeoutInMillis != null) {
            // A value of 2000, for example, lets each selector take up to two seconds to become
            // invisible.
            wait = wait.withTimeout(Duration.ofMillis(this.timeoutInMillis));
        }
        // Each selector gets its own full timeout, so three selectors can take up to three times
        // the timeout in total.
        for (String selector : selectors) {
            try {
                wait.until(ExpectedConditions.invisibilityOfElementLocated(getBy(selector)));
            } catch (Exception e) {
                // Any exception, not only a timeout, is reported as a fail for that selector.
                return ActuationSummary.fail(selector, e.getMessage());
            }
        }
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
        // A timeout of 1000 gives 41 * 7 + 1000 = 1287, which is then multiplied by the base hash.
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
        final CheckNonExistance other = (CheckNonExistance) obj;
        if (Objects.equals(this.timeoutInMillis, other.timeoutInMillis) && super.equals(obj)) {
            return true;
        }
        return false;
    }
}
