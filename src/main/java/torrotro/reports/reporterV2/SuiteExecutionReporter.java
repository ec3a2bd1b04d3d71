/*
 * Defines the sequence of callbacks through which a suite run is reported, and keeps two flags
 * that stay set once any test ends in ERROR or FAIL. Subclasses implement the required callbacks
 * and testCompletedImpl. testCompleted updates the flags first and then delegates, so callers
 * should call testCompleted rather than the Impl method. setupActuator, eventCompleted,
 * suiteCompleted and close do nothing unless overridden.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.Closeable;
import java.time.LocalDateTime;

import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationResult;
import torrotro.reports.ActuationSummary;

public abstract class SuiteExecutionReporter implements Closeable {
  /**
   * Once set to true, these flags stay true for the rest of the reporter's life, so a single ERROR
   * test marks the whole run.
   */
  protected boolean hadErrors = false;
  protected boolean hadFailures = false;

  public abstract void suiteStarted(String projectName, LocalDateTime startTime, String runSource);

  public abstract void testStarted(LocalDateTime startTime);

  public void setupActuator() {
  }

  public abstract void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ActuationResult result);

  public abstract void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ActuationResult result);

  public abstract void eventSelected(Scriptable scope, BEvent bEvent);

  public abstract void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator);

  public abstract void actuationSkipped(BEvent bEvent);

  public void eventCompleted(BEvent bEvent) {
  }

  public void testCompleted(LocalDateTime startTime, LocalDateTime endTime, ActuationResult.RESULT result) {
    // For results ERROR and then SUCCESS, hadErrors becomes true on the first call and the OR
    // keeps it true on the second.
    hadErrors = hadErrors || result.equals(ActuationResult.RESULT.ERROR);
    hadFailures = hadFailures || result.equals(ActuationResult.RESULT.FAIL);
    testCompletedImpl(startTime, endTime, result);
  }

  protected abstract void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ActuationResult.RESULT result);

  public void suiteCompleted() {
  }

  @Override
  public void close() {
  }

  public boolean isHadErrors() {
    return hadErrors;
  }

  public boolean isHadFailures() {
    return hadFailures;
  }
}
