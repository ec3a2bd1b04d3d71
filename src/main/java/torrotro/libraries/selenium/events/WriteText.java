/*
 * On execution, finds an element in a browser session by its selectors and types the stored text
 * into it, after runtime values in that text are resolved. The session, selectors and text form
 * the event's name. Equality and hashing combine the text with the base class's equality.
 */
package torrotro.libraries.selenium.events;

import java.util.List;
import java.util.Objects;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.runmodes.TestExecutionMode;
import torrotro.util.StringUtils;

/**
 * Event for typing a text into an element.
 */
public class WriteText extends SeleniumEvent {
    private static final long serialVersionUID = 6215390478112356804L;
    private String text;
    private WriteText() {
        super("");
    }
    public WriteText(final String session, final List<String> selectors, final String text) {
        super("WriteText [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " text=" + text + "]");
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
        // so equality and hashing work on the unresolved text.
        String text = TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(this.text);
        // sendKeys types at the element as it is; nothing here clears its current content first.
        element.sendKeys(text);
        return ActuationSummary.ok();
    }
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.text);
        // For example, a null text gives 371 times the base hash.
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
        final WriteText other = (WriteText) obj;
        return Objects.equals(this.text, other.text) && super.equals(obj);
    }
}
