/*
 * Writes an attribute on every element matched by the selectors in a browser session through
 * JavaScript setAttribute. It first waits up to 15 seconds for the element from getElement to be
 * clickable, then fetches all matches and, for each, logs and sets the attribute named by property
 * to the value getAttribute returns for it. equals and hashCode add property to the inherited
 * comparison.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

public class PutPropertyInDom extends SeleniumEvent {

	private static final long serialVersionUID = 3976187230031549554L;
	
	private String property;

	private PutPropertyInDom() {
		super("");
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public PutPropertyInDom(final String session, final List<String> selectors, final String property) {
		super("PutPropertyInDom [session=" + session + " selectors=" + StringUtils.listToString(selectors)
				+ " property=" + property + "]");
		this.session = session;
		this.property = property;
		this.selectors = selectors;
	}

	@Override
	public ActuationSummary execute(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		// getElement runs before the wait is built, so the lookup itself is not retried; the wait
		// only checks that the element already found is visible and enabled.
		final ExpectedCondition<WebElement> cond = ExpectedConditions.elementToBeClickable(getElement(driver, selectors));
		new WebDriverWait(driver, Duration.ofSeconds(15)).until(cond);
		final var elements = getElements(driver, selectors);
		for (final var e : elements) {
			final String cmd = "arguments[0].setAttribute(arguments[1], arguments[2])";
			Main.log.info(String.format("Setting property %s.%s in DOM to %s.",e,property,e.getAttribute(property))) ;
			// The script runs once per element, with the element, the attribute name and the value
			// passed as arguments[0] to arguments[2].
			driver.executeScript(cmd, e, property, e.getAttribute(property));
		}
		return ActuationSummary.ok();
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 97 * hash + Objects.hashCode(this.property);
		// With property null, Objects.hashCode gives 0, so hash is 97 * 7 = 679 before it is
		// multiplied by the inherited hash.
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
		final PutPropertyInDom other = (PutPropertyInDom) obj;
		if (Objects.equals(this.property, other.property) && super.equals(obj)) {
			return true;
		}
		return false;
	}	
	
}
