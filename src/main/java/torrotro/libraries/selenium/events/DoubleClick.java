/*
 * Double-clicks the element found by the given selectors in the given session through an Actions
 * sequence and reports ok.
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
 * Event for double-clicking an element.
 */
public class DoubleClick extends SeleniumEvent 
{
    private static final long serialVersionUID = 48131237633549554L;

    private DoubleClick()
    {
            super("");
    }

    public DoubleClick(final String session, final List<String> selectors) 
    {
        super("DoubleClick [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]");
        this.session = session;
        this.selectors = selectors;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) 
    {
        RemoteWebDriver driver = SessionManager.getDriver(session);
         WebElement element = getElement(driver, selectors);           
		 // A fresh Actions object is built for each execution and bound to this session's driver.
		 Actions actions = new Actions(driver);
         actions.doubleClick(element).perform();
        return ActuationSummary.ok();
    }
}
