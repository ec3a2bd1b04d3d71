/*
 * Checks that an element's value or visible text matches an expected text under a set of
 * comparison modifiers. The expected text is stored as a template and expanded through the runtime
 * value manager only when the event runs, so it can refer to values stored by earlier events.
 * Equality covers the template, the modifiers and the base event fields.
 */
package torrotro.libraries.selenium.events;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.assertions.TextAssertion;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.runmodes.TestExecutionMode;
import torrotro.util.CollectionHelper;
import torrotro.util.StringUtils;

/**
 * Event for verifying the text of an element.
 */
public class AssertText extends SeleniumEvent {
    private static final long serialVersionUID = -58649815723413825L;
    Set<TextAssertion.Modifier> modifiers;
    /**
     * Kept unexpanded so that placeholders resolve at execution time, not when the event is built.
     */
    String expectedValueTemplate;
    private AssertText() {
        super("");
    }
    public AssertText(
            final String session, final List<String> selectors, final String expectedValue,
            final TextAssertion.Modifier... someModifiers
    ) {
        super("AssertText [session=" + session + " selectors=" + StringUtils.listToString(selectors)
                + ", value=" + expectedValue + " modifiers=" + CollectionHelper.toSet(TextAssertion.Modifier.class, someModifiers) + "]");
        this.session = session;
        this.selectors = selectors;
        expectedValueTemplate = expectedValue;
        this.modifiers = CollectionHelper.toSet(TextAssertion.Modifier.class, someModifiers);
    }
    public String getExpectedValueTemplate() {
        return expectedValueTemplate;
    }
    public void setExpectedValueTemplate(String expectedValueTemplate) {
        this.expectedValueTemplate = expectedValueTemplate;
    }
    public Set<TextAssertion.Modifier> getModifiers() {
        return modifiers;
    }
    public void setModifiers(Set<TextAssertion.Modifier> modifiers) {
        this.modifiers = modifiers;
    }
    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        // Expanding here picks up runtime values that were set after this event was created.
        String expectedValue = TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(this.expectedValueTemplate);
        TextAssertion te = new TextAssertion(expectedValue, this.modifiers);
        String valueAttr = element.getAttribute("value");
        // The value attribute comes first, so inputs are compared by their current contents, and
        // elements without one fall back to their rendered text.
        String actualValue = valueAttr == null ? element.getText() : valueAttr;
        if (!te.check(actualValue)) {
            // The failure carries both the expanded expected text and the actual text for the
            // report.
            return ActuationSummary.fail(expectedValue, actualValue);
        }
        return ActuationSummary.success();
    }
    @Override
    public int hashCode() {
        // With a null template Objects.hashCode gives 0, so the hash is 11 * 3 + 0 = 33 times the
        // base hash, and modifiers are left out of the hash while equals still compares them.
        int hash = 3;
        hash = 11 * hash + Objects.hashCode(this.expectedValueTemplate);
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
        final AssertText other = (AssertText) obj;
        if (!Objects.equals(this.expectedValueTemplate, other.expectedValueTemplate)) {
            return false;
        }
        // Modifier sets are compared as sets, so the order in which modifiers were passed does not
        // matter.
        if (Objects.equals(this.modifiers, other.modifiers) && super.equals(obj)) {
            return true;
        }
        return false;
    }
}
