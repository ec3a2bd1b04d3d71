/*
 * Turns Selenium events into browser actions and report entries. Each event first waits for the
 * optional configured action delay, then runs against its session, and the actuator attaches the
 * selector that was used and an optional picture to the result. Browser failures are caught and
 * turned into summaries instead of being thrown: a session that could not be created becomes an
 * error, a visibility timeout becomes a fail, and other driver errors become errors carrying the
 * selector, a screenshot of the page when one can be taken and the full error text.
 */
package torrotro.libraries.selenium;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.events.SeleniumEvent;
import torrotro.libraries.selenium.events.StartSession;
import torrotro.reports.ActuationResult;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;

/**
 * Processes Selenium events.
 */
public class SeleniumActuator implements Actuator {

  private final RunOptions config;
  /**
   * Stays empty when no ACTION_DELAY is configured, so events then run back to back.
   */
  private final Optional<Duration> defaultDelay;

  public SeleniumActuator(RunOptions config) {
    this.config = config;
    // With ACTION_DELAY set to 500, for example, every event except StartSession sleeps 500 ms
    // before it runs.
    if (config.getOptional(Config.Keys.ACTION_DELAY, Integer.class).isPresent()) {
        Integer delayInMs = config.getOptional(Config.Keys.ACTION_DELAY, Integer.class).get();
        Main.log.fine(String.format("Adding implicit wait of %,d milliseconds before each Selenium action", delayInMs)); 
            defaultDelay = Optional.of(Duration.of(delayInMs, ChronoUnit.MILLIS));
    }
    else
    {
        defaultDelay = Optional.empty();
    }
  }

  /**
   * Executor for Selenium library events.
   * @param bp
   * @param e The event to execute.
   * @return Execution summary
   */
  @Override
  public Optional<ActuationSummary> actuate(final BProgram bp, final BEvent e) {
    if (!(e instanceof SeleniumEvent))
      return Optional.empty();
    final SeleniumEvent event = (SeleniumEvent) e;

    try {
      //Add required delay
      defaultDelay.ifPresent((d) -> {
        // Session start is exempt, since no page is open yet for the delay to settle.
        if (event instanceof StartSession)
          return;// no delay at the start

        try {
          Thread.sleep(d.toMillis());
        } catch (InterruptedException ex) {
          // The interrupt flag is restored, and the IllegalStateException is not caught by the
          // handlers below, so it leaves actuate.
          Thread.currentThread().interrupt();
          throw new IllegalStateException("Interrupted while waiting for Selenium delay", ex);
        }
      });

      final ActuationSummary record = event.execute(config);
      // The remark shows which of the event's alternative selectors actually matched.
      event.getUsedSelector().ifPresent(selector -> record.setRemarks("Identified using " + selector));

      // The picture is taken after the action, so the report shows the page as the event left it.
      event.takePicture().ifPresent(image -> record.add(new LoggerArtifact("After " + event.getName(), image, "image/png")));

      return Optional.of(record);

    } catch (SessionNotCreatedException sessionNotCreatedException) {

      // This handler must stay ahead of the WebDriverException handler, because the exception is a
      // subclass of it.
      String errTxt = sessionNotCreatedException.getRawMessage();
      final ActuationSummary actuationSummary = new ActuationSummary(ActuationResult.error(sessionNotCreatedException, errTxt));

      return Optional.of(actuationSummary);

    } catch (WebDriverException wde) {
      final ActuationSummary actuationSummary;
      // Timeouts waiting for an element to appear are treated as a failed test step rather than a
      // tool error.
      if (wde.getMessage().contains("waiting for visibility of element")) {

        actuationSummary = new ActuationSummary(ActuationResult.fail(wde.getRawMessage()));

      } else {
        String seleniumSimpleName = event.getClass().getSimpleName();

        // A driver message "no such element" from a Click event that used selector S becomes "no
        // such element. Selenium Event "Click" used S", and without a selector the raw message is
        // kept.
        String errorMessage = event.getUsedSelector().map(usedSelector -> String.format(
                "%s. Selenium Event \"%s\" used %s", wde.getRawMessage(), seleniumSimpleName, usedSelector
        )).orElse(wde.getRawMessage());

        actuationSummary = new ActuationSummary(ActuationResult.error(wde, errorMessage));

      }

      //Take screenshot of faulty state and add it to report
      if (SessionManager.checkIfDriverExists(event.getSession())) {
        final RemoteWebDriver driver = SessionManager.getDriver(event.getSession());
        // When an alert is open the driver focus moves to it and no screenshot is attached.
        if (!switchToDialogIfPresent(driver)) {
          byte[] res = driver.getScreenshotAs(OutputType.BYTES);
          actuationSummary.add(new LoggerArtifact("Screen while the error occured", res, "image/png"));
        }
      }
      // The full message is always attached, even when no driver was found for the session.
      LoggerArtifact artifact = new LoggerArtifact("Full Selenium Error", wde.getMessage().getBytes(), "text/plain");
      actuationSummary.add(artifact);

      return Optional.of(actuationSummary);
    }
  }

  /**
   * Returns true only when an alert is present, and switching to it is a side effect that changes
   * the driver's current focus.
   */
  public static boolean switchToDialogIfPresent(RemoteWebDriver driver) {
    try {
      driver.switchTo().alert();
      return true;
    } catch (NoAlertPresentException e) {
      return false;
    }
  }

  @Override
  public void clean() {
    SessionManager.closeAll();
  }
}
