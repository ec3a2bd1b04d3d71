/*
 * Base type for browser actions: each subclass implements execute against a driver that
 * SessionManager holds under the event's session key, and reports the outcome as an
 * ActuationSummary. The shared helpers turn selector strings into Selenium locators and try them
 * in order. They record the locator that matched in usedSelector. After an action, takePicture can
 * capture the same session's page, unless it is switched off or a dialog is open.
 */
package torrotro.libraries.selenium.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONObject;
import org.json.JSONPropertyIgnore;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SeleniumActuator;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.Utils;
import torrotro.runmodes.TestExecutionMode;

public abstract class SeleniumEvent extends BEvent {
    private static final long serialVersionUID = 52907260617123652L;
    /**
     * When false, takePicture() returns empty, so no screenshot follows this event.
     */
    private boolean takePicture;

    protected String session;
    /**
     * Alternative locators for one target, tried first to last by getElement and getElements.
     */
    protected List<String> selectors;
    /**
     * Set only by a successful lookup. It takes part in equals and hashCode, so both results
     * change once an event has found an element.
     */
    protected String usedSelector;

    public SeleniumEvent(final String aName, String session, List<String> selectors, boolean takePicture) {
        super(aName);
        this.takePicture = takePicture;
        this.session = session;
        // A null list becomes an empty one, so getElement then throws its "No selectors given"
        // exception instead of failing on iteration.
        this.selectors = selectors != null ? selectors : List.of();
    }

    public SeleniumEvent(final String aName, boolean takePicture) {
        this(aName, null, null, takePicture);
    }

    public SeleniumEvent(final String aName, String session, List<String> selectors) {
        this(aName, session, selectors, true);
    }

    public SeleniumEvent(final String aName, String session, boolean takePicture) {
        this(aName, session, null, takePicture);
    }

    public SeleniumEvent(final String aName, String session ) {
        this(aName, session, null, true);
    }

    public SeleniumEvent(final String aName ) {
        this(aName, true);
    }

    private SeleniumEvent() {
    }

    public boolean getTakePicture() {
        return takePicture;
    }

    public void setTakePicture(boolean takePicture) {
        this.takePicture = takePicture;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public List<String> getSelectors() {
        return selectors;
    }

    public void setSelectors(List<String> selectors) {
        this.selectors = selectors;
    }

    /**
     * Kept out of the JSON that toJson builds from the getters.
     */
    @JSONPropertyIgnore
    public Optional<String> getUsedSelector() {
        return Optional.ofNullable(usedSelector);
    }

    private void setUsedSelector(String usedSelector) {
        this.usedSelector = usedSelector;
    }

    public void setUsedSelectorBy (By by) {
        // Drops every "By." from Selenium's locator text, so "By.cssSelector: #id" is recorded as
        // "cssSelector: #id".
        this.setUsedSelector(by.toString().replaceAll("By\\.",""));
    }

    public abstract ActuationSummary execute(final RunOptions runOptions);

    // Returns the first matching element according to the order of the selectors
    // Updates the selector(s) used to find it
    protected WebElement getElement(final RemoteWebDriver driver, final List<String> selectors) {
        // Thrown as is when the list is empty. Otherwise each failing selector replaces it, so the
        // caller sees only the last selector's exception, and usedSelector keeps any earlier
        // value.
        WebDriverException lastException = new NoSuchElementException("No selectors given");
        for(String selector : selectors) {

			By by = getBy(selector);
			try {
				// Each failed lookup can spend the driver's implicit wait before throwing, so N
				// failing selectors may take N times that wait.
				WebElement webElement = driver.findElement(by);
				setUsedSelectorBy(by);
                return webElement;
            } catch(WebDriverException webDriverException) {
				lastException = webDriverException;
			}
        }

        throw(lastException);
    }

    // Returns the first non empty list according to the order of the selectors
    // Updates the selector used to find it
    protected List<WebElement> getElements(final RemoteWebDriver driver, final List<String> selectors) {
        for(String selector : selectors) {
            By by = getBy(selector);
            // findElements does not throw when nothing matches. When every selector yields
            // nothing, an empty list is returned and usedSelector is left as it was.
            List<WebElement> webElements = driver.findElements(by);
			if (!webElements.isEmpty()) {
                setUsedSelectorBy(by);
				return webElements;
			}
        }
		return List.of();
    }

    protected static By getBy(String identifier) {
		// Runtime values are filled in before the prefix check, so a substituted value can itself
		// carry the prefix.
		String runTimeIdentifier = TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(identifier);
		// Prefixes match in any case, but the lower-cased copy is only used for the test:
		// "CSS::#Main" becomes By.cssSelector("#Main") with its case kept.
		String lowerIdentifier = runTimeIdentifier.toLowerCase();
		String cssPrefix = "css::";
		if(lowerIdentifier.startsWith(cssPrefix)) {
			runTimeIdentifier = runTimeIdentifier.substring(cssPrefix.length());
			return By.cssSelector(runTimeIdentifier);
        }
        String xpathPrefix = "xpath::";
        // Take off explicit default xpath selector
		if(lowerIdentifier.startsWith(xpathPrefix)) {
		    // "xpath:://a" gives By.xpath("//a"), the same locator as plain "//a".
		    runTimeIdentifier = runTimeIdentifier.substring(xpathPrefix.length());
        }
        // Default to xpath selector
		return By.xpath(runTimeIdentifier);
	}
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((session == null) ? 0 : session.hashCode())
                + name.hashCode();
        // Selector hashes are summed, so reordering the selectors leaves this term unchanged.
        result += prime *
                selectors.stream().map(Object::hashCode).reduce(0, Integer::sum);
        result += usedSelector != null ? prime * usedSelector.hashCode() : 0;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SeleniumEvent other = (SeleniumEvent) obj;
        if (!Objects.equals(this.session, other.session)) {
            return false;
        }
        if (!Utils.listEquals(this.selectors, other.selectors)) {
            return false;
        }
        if (!Objects.equals(this.usedSelector, other.usedSelector)) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        return true;
    }

    public Optional<byte[]> takePicture() {
        // Needs a driver already registered in SessionManager for the session key. With
        // takePicture off or no session, the result is empty and no browser is touched.
        if (takePicture && session != null) {
            RemoteWebDriver driver = SessionManager.getDriver(session);
            // No screenshot is taken while a dialog is open
            if (!SeleniumActuator.switchToDialogIfPresent(driver)) {
                byte[] res = driver.getScreenshotAs(OutputType.BYTES);
                return Optional.of(res);
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    public JSONObject toJson() {
        // org.json builds the object from the public getters, so subclass getters such as
        // getMilliseconds or getKey add their fields too.
        return new JSONObject(this);
    }

}
