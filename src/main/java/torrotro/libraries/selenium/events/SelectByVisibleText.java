/*
 * On execution, finds an element in a browser session by its selectors and selects the option
 * whose shown text matches the stored text, after runtime values in that text are resolved. The
 * session, selectors and text form the event's name. Equality and hashing combine the text with
 * the base class's equality.
 */
package torrotro.libraries.selenium.events;

import java.util.List;
import java.util.Objects;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.Select;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.runmodes.TestExecutionMode;
import torrotro.util.StringUtils;

/**
 * Event for choosing the option showing the given text in a select element.
 */
public class SelectByVisibleText extends SeleniumEvent {
    private static final long serialVersionUID = 8730512966104237715L;
    private String text;
    /**
     * Private no-argument constructor with an empty event name; text stays null until setText is
     * called.
     */
    private SelectByVisibleText() {
        super("");
    }
    public SelectByVisibleText(final String session, final List<String> selectors, final String text) {
        super("SelectByVisibleText [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " text=" + text + "]");
        this.session = session;
        this.selectors = selectors;
        this.text = text;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        // Resolves runtime values on each execution into a local and leaves the field as it was,
        // so the event's equality, hash and name keep the unresolved text.
        String text = TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(this.text);
        new Select(element).selectByVisibleText(text);
        return ActuationSummary.ok();
    }
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.text);
        // For example, a null text contributes 53*7 + 0 = 371, which is then multiplied by the
        // base class's hash.
        return hash * super.hashCode();
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final SelectByVisibleText other = (SelectByVisibleText) obj;
        return Objects.equals(this.text, other.text) && super.equals(obj);
    }
}
