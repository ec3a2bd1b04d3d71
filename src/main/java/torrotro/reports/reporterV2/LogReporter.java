/*
 * Writes reporter callbacks to the application log and counts each test's final result, so that a
 * summary line can be printed when the suite ends. Most callbacks log a fixed message at fine
 * level, and event selection logs at info. testCompletedImpl adds to the static tally, and
 * suiteCompleted reads it to choose between a single-result format and a per-result count format.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationResult;
import torrotro.reports.ActuationSummary;

public class LogReporter extends SuiteExecutionReporter {

  /**
   * The map is static, so every instance shares it, and nothing here clears it. Counts therefore
   * build up across all suites run in the same JVM, and a key appears only after its result has
   * been counted once.
   */
  public static final Map<ActuationResult.RESULT, Integer> allResult = new HashMap<>();

  public static void increaseResult(ActuationResult.RESULT result) {
    // A result not seen before starts from 0, so the first FAIL stores 1 and the second stores 2.
    int resultCounter = allResult.getOrDefault(result, 0) + 1;
    allResult.put(result, resultCounter);
  }

  public static int getResultCount(ActuationResult.RESULT result) {
    return allResult.getOrDefault(result, 0);
  }

  @Override
  public void suiteStarted(final String projectName, final LocalDateTime startTime, final String runSource) {
    Main.log.fine("Suite Started");
  }

  @Override
  public void testStarted(final LocalDateTime startTime) {
    Main.log.fine("Scenario Started");
  }

  @Override
  public void runScriptPerformed(final String headline, final String script, final byte[] scriptOutput,
      final int exitValue, final ActuationResult result) {
    Main.log.fine("Run script \"" + script + "\": " + result.getType());
  }

  @Override
  public void suiteScriptPerformed(final String headline, final String script, final byte[] scriptOutput,
      final int exitValue, final ActuationResult result) {
    Main.log.fine("Suite script \"" + script + "\": " + result.getType());
  }

  @Override
  public void eventSelected(final Scriptable scope, final BEvent bEvent) {
    Main.log.info("Selected: " + Main.log.event(bEvent));
  }

  @Override
  public void actuationPerformed(final BEvent bEvent, final ActuationSummary actuationSummary, final Actuator actuator) {
    ActuationResult result = actuationSummary.getResult();
    Main.log.fine("Actuator " + actuator.getClass().getSimpleName() + ": " + result);
  }

  @Override
  public void actuationSkipped(final BEvent bEvent) {
    Main.log.fine("Skipped BEvent actuation");
  }

  @Override
  public void eventCompleted(final BEvent bEvent) {
    Main.log.fine(bEvent + " completed");
  }

  @Override
  public void testCompletedImpl(final LocalDateTime startTime, final LocalDateTime endTime,
      final ActuationResult.RESULT result) {
    Main.log.fine("Test Completed");
    // This is reached through the base testCompleted, so the error and failure flags are already
    // updated before the result is counted here.
    increaseResult(result);
  }

  @Override
  public void suiteCompleted() {
    Main.log.fine("Suite Completed");
    StringBuilder allResultString = new StringBuilder();
    // One test ending in FAIL leaves the tally as {FAIL=1} and gives "Test Result: FAIL". Two
    // SUCCESS tests leave {SUCCESS=2}, which fails the single-run check and uses the count format.
    if (singleRun()) {
      allResultString.append("Test Result: ");
      allResultString.append(allResult.keySet().toArray()[0]);
    } else {
      allResultString.append("Tests Result: ");
      // SUCCESS, OK, FAIL and ERROR are listed in a fixed order, and any of them never counted
      // shows 0. Any other key in the tally is left out of this line.
      allResultString.append(ActuationResult.RESULT.SUCCESS)
          .append(": ")
          .append(getResultCount(ActuationResult.RESULT.SUCCESS))
          .append(", ");
      allResultString.append(ActuationResult.RESULT.OK)
          .append(": ")
          .append(getResultCount(ActuationResult.RESULT.OK))
          .append(", ");
      allResultString.append(ActuationResult.RESULT.FAIL)
          .append(": ")
          .append(getResultCount(ActuationResult.RESULT.FAIL))
          .append(", ");
      allResultString.append(ActuationResult.RESULT.ERROR)
          .append(": ")
          .append(getResultCount(ActuationResult.RESULT.ERROR));
    }
    // If no tests completed, the built string is thrown away and nothing is logged.
    if (allResult.size() > 0) {
      Main.log.info(allResultString.toString());
    }
  }


  private boolean singleRun() {
    //all_results.len == 1 && values.contains(1)
    if (allResult.size() == 1 && allResult.containsValue(1)) {
      return true;
    }
    return false;
  }

}
