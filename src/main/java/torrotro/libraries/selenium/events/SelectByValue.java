/*
 * On execution, finds an element in a browser session by its selectors and selects the option
 * whose value attribute matches the stored value, after runtime values in that value are resolved.
 * The session, selectors and value form the event's name. Equality and hashing combine the value
 * with the base class's equality.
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
 * Event for choosing the option with the given value in a select element.
 */
public class SelectByValue extends SeleniumEvent {
    private static final long serialVersionUID = -3018845527760931962L;
    private String value;
    /**
     * Private no-argument constructor with an empty event name; value stays null until setValue is
     * called.
     */
    private SelectByValue() {
        super("");
    }
    public SelectByValue(final String session, final List<String> selectors, final String value) {
        super("SelectByValue [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " value=" + value + "]");
        this.session = session;
        this.selectors = selectors;
        this.value = value;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        // Runtime values are resolved into a local on each execution and the field is left as it
        // was, so equals, hashCode and the name still see the raw text.
        String value = TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(this.value);
        new Select(element).selectByValue(value);
        return ActuationSummary.ok();
    }
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.value);
        // The value part is 53*7 plus the value's hash, then multiplied by the base hash; for
        // example, a null value gives 371 times super.hashCode().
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
        final SelectByValue other = (SelectByValue) obj;
        return Objects.equals(this.value, other.value) && super.equals(obj);
    }
}
