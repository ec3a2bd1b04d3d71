/*
 * Checks that an element found by any of the given selectors cannot be edited by the user. The
 * element must become clickable within a short fluent wait, then a browser script decides whether
 * it is editable, and the check succeeds when it is not or when the wait times out.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;
import java.util.List;

import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class AssertNotEditable extends SeleniumEvent {
    private static final long serialVersionUID = -5864923232338155845L;
    private AssertNotEditable() {
        super("");
    }
    public AssertNotEditable(final String session, final List<String> selectors) {
        super("VerifyNotEditable [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]");
        this.session = session;
        this.selectors = selectors;
    }
    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        try {
            // getElement runs once before the wait starts, so the wait polls the clickability of
            // that one element and does not look it up again.
            WebElement element = new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200))
                    .until(ExpectedConditions.elementToBeClickable(getElement(driver, selectors)));
            // The script reports editable for contentEditable elements, and for input, textarea or
            // select elements that are not read-only and are not button-like input types.
            if (!Boolean.TRUE.equals(driver.executeScript("const e = arguments[0]; return e.isContentEditable"
                    + " || /^(INPUT|TEXTAREA|SELECT)$/.test(e.tagName) && !e.readOnly"
                    + " && !/^(button|submit|reset|image)$/.test(e.type)", element)))
                return ActuationSummary.success();
        }
        catch (TimeoutException ex)
        {
            // An element that never becomes clickable is counted as not editable.
            return ActuationSummary.success();
        }
        // Reached only when the script returned true.
        return ActuationSummary.fail("Verification error[ field is editable ]");
    }    
}
