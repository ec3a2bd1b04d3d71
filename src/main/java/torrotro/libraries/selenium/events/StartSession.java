/*
 * Opens a new remote browser session and registers its driver in SessionManager under the event's
 * session key, so later events can reach it. execute refuses a key that is already in use, and
 * takes the browser from configuration when none was given. It then builds headless or visible
 * options, connects to the configured Selenium server, sets the implicit wait, loads the first
 * reachable URL from the selectors and maximises the window. The driver is stored only after all
 * of that succeeds. On a runtime failure after the driver exists, the browser is quit and the
 * exception rethrown.
 */
package torrotro.libraries.selenium.events;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.chromium.ChromiumOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.AbstractDriverOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariOptions;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.configs.SeleniumBrowserTypes;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.runmodes.TestExecutionMode;
import torrotro.util.StringUtils;

public class StartSession extends SeleniumEvent {
	private static final long serialVersionUID = 237637230063549554L;
	
	/**
	 * Null until execute fills it in from SELENIUM_BROWSER; the resolved value is then kept on
	 * this event.
	 */
	private SeleniumBrowserTypes browser;

	private StartSession() {
		// this is being used by the driver deserialization properly
		super("");
		browser = null;
	}
	
    public StartSession(final String session, String browserType, final List<String> selectors) {
    	// takePicture is false, and the selectors hold candidate start URLs rather than element
    	// locators.
    	super("StartSession [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " ]", session, selectors, false);

		// Script values that arrive as the text "undefined" or "null" count as no browser, which
		// defers the choice to execute.
		if ("undefined".equals(browserType) || "null".equals(browserType)) {
			browserType = null;
		}

		browser = browserType == null ? null : SeleniumBrowserTypes.getEnum(browserType);
    }

	public SeleniumBrowserTypes getBrowser() {
		return browser;
	}

	@Override
	public ActuationSummary execute(final RunOptions runOptions) {
		// make sure session doesn't exist
		if (SessionManager.checkIfDriverExists(session)) {
            return ActuationSummary.error(new RuntimeException("Session key '" + session + "' already exists"));
		}

		if (browser == null) {
			browser = SeleniumBrowserTypes.getEnum(runOptions.get(Config.Keys.SELENIUM_BROWSER, String.class));
		}

		try {
            // Sessions run headless unless SHOW_SESSIONS is set to true.
            boolean showSession = runOptions.getOptional(Config.Keys.SHOW_SESSIONS, Boolean.class).orElse(Boolean.FALSE);
			AbstractDriverOptions<?> options;
			switch(browser) {
				case chrome: 
				case edge: {
					// Chrome and Edge
					ChromiumOptions<?> chromiumOptions =
						browser == SeleniumBrowserTypes.chrome ?
						new ChromeOptions() : new EdgeOptions();
					
					if (!showSession) {
						chromiumOptions.addArguments("--headless=new");
						chromiumOptions.addArguments("--no-sandbox"); // Bypass OS security model
						chromiumOptions.addArguments("--disable-gpu");
					}
					
					options = chromiumOptions;
					
					break;
				}
				case firefox: {
					// Gecko Driver: Firefox
					FirefoxOptions firefoxOptions = new FirefoxOptions();
					
					if (!showSession) {
						// Configure Firefox for headless run
						firefoxOptions.addArguments("-headless");
					}
					
					options = firefoxOptions;
					
					break;
				}
				case safari: {
					SafariOptions safariOptions = new SafariOptions();
									
					if (!showSession) {
						Main.log.info( "Safari does not support headless mode, switching to regular mode.");
					}
					
					options = safariOptions;
					
					break;
				}
				// Reached for browser types not handled above; no driver is created.
				default: {
					return ActuationSummary.error(new RuntimeException("Browser type '"+ browser +"' is not supported"));
				}
			}
			
        	// SELENIUM_SERVER must hold an absolute URL. A MalformedURLException from it ends in
        	// the error summary below, while other exceptions from here propagate out of execute.
        	RemoteWebDriver driver = new RemoteWebDriver(
    			URI.create(runOptions.get(Config.Keys.SELENIUM_SERVER, String.class)).toURL(), // Appoint the location of selenium server
    			options
        	);

            try {
                // Set Selenium implicit wait
                Duration implicitWaitDuration = Duration.ofMillis(runOptions
                        .getOptional(Config.Keys.SELENIUM_IMPLICIT_WAIT, Integer.class)
                        .orElse(5000));
                // The 5000 ms default applies to every findElement on this session, including each
                // selector tried by getElement.
                driver.manage().timeouts().implicitlyWait(implicitWaitDuration);

                openBrowserWindow(driver, selectors);
                // Maximize the window for the screenshots to show more content
                if (runOptions.getOptional(Config.Keys.MAX_WINDOWS, Boolean.class).orElse(true)) {
                    driver.manage().window().maximize();
                }
            } catch (RuntimeException e) {
                // The session is not stored, so its browser is quit here
                driver.quit();
                throw e;
            }
        	// Store the new driver in our map with the alias given as a param to this function
            SessionManager.setDriver(session, driver);
        }
        catch (MalformedURLException e) {
            return ActuationSummary.error(new RuntimeException(
                String.format("Malformed URL '%s'", runOptions.get(Config.Keys.SELENIUM_SERVER, String.class))));
        }
        return ActuationSummary.ok();
	}

    private void openBrowserWindow(RemoteWebDriver driver, List<String> selectors) {
        if (selectors.isEmpty()) {
            Main.log.error("No URLs supplied");
            Main.halt(ExitCode.BadRequest);
        }
        WebDriverException lastException = null;
        for (String url : selectors ) {
            try {
                driver.get(TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(url));
                return;
            } catch(WebDriverException e) {
                // Try next
                lastException = e;
            }
        }
        // Every URL failed. The last failure is rethrown and handled by the quit-and-rethrow block
        // in execute.
        throw lastException;
    }
}
