/*
 * Right-clicks the element found by the given selectors, giving it focus through a script first,
 * and reports ok.
 */
package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

/**
 * Event for context-clicking an element.
 */
public class ContextClick extends SeleniumEvent 
{    

	private static final long serialVersionUID = 3387293428721300635L;

	private ContextClick()
        {
		super("");
	}

	public ContextClick(
		final String session, final List<String> selectors ) 
        {
            super("ContextClick [session=" + session + " selectors=" + StringUtils.listToString( selectors ) + " ]");
            this.session = session;
            this.selectors = selectors;
	}
        
        

	@Override
	public ActuationSummary execute(RunOptions runOptions) 
        {
            RemoteWebDriver driver = SessionManager.getDriver(session);
            WebElement ele = getElement(driver, selectors);
            // Focus is set by script on the element before the pointer action.
            driver.executeScript("arguments[0].focus();", ele);
            Actions actions = new Actions(driver);
            // The Actions sequence only runs when perform is called.
            actions.contextClick(ele).perform();
            return ActuationSummary.ok();
	}
}
