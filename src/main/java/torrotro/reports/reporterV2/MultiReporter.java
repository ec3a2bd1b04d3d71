/*
 * Passes every reporter callback on to a list of child reporters, calling each child in the order
 * it was added. Callers register children with addReporter and then drive this object as a single
 * reporter. Test completion goes to each child's testCompleted, so every child updates its own
 * error and failure flags as well as this object's.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationResult;
import torrotro.reports.ActuationSummary;

public class MultiReporter extends SuiteExecutionReporter {
  /**
   * Children can only be added, never removed. A reporter added twice gets every callback twice.
   */
  private final List<SuiteExecutionReporter> reporters = new ArrayList<>();

  public void addReporter(final SuiteExecutionReporter suiteExecutionReporter) {
    reporters.add(suiteExecutionReporter);
  }

  @Override
  public void suiteStarted(final String projectName, final LocalDateTime startTime, final String runSource) {
    reporters.forEach(report -> report.suiteStarted(projectName, startTime, runSource));
  }

  @Override
  public void testStarted(final LocalDateTime startTime) {
    reporters.forEach(report -> report.testStarted(startTime));
  }

  @Override
  public void runScriptPerformed(final String headline, final String script, final byte[] scriptOutput,
      final int exitValue, final ActuationResult result) {
    reporters.forEach(report -> report.runScriptPerformed(headline, script, scriptOutput, exitValue, result));
  }

  @Override
  public void suiteScriptPerformed(final String headline, final String script, final byte[] scriptOutput,
      final int exitValue, final ActuationResult result) {
    reporters.forEach(report -> report.suiteScriptPerformed(headline, script, scriptOutput, exitValue, result));
  }

  @Override
  public void setupActuator() {
    // The base version does nothing, but the call is still passed on so that children which
    // override it receive it.
    reporters.forEach(SuiteExecutionReporter::setupActuator);
  }

  @Override
  public void eventSelected(final Scriptable scope, final BEvent bEvent) {
    reporters.forEach(report -> report.eventSelected(scope, bEvent));
  }

  @Override
  public void actuationPerformed(final BEvent bEvent, final ActuationSummary actuationSummary,
      final Actuator actuator) {
    reporters.forEach(report -> report.actuationPerformed(bEvent, actuationSummary, actuator));
  }

  @Override
  public void actuationSkipped(final BEvent bEvent) {
    reporters.forEach(report -> report.actuationSkipped(bEvent));
  }

  @Override
  public void eventCompleted(final BEvent bEvent) {
    reporters.forEach(report -> report.eventCompleted(bEvent));
  }

  @Override
  public void testCompletedImpl(final LocalDateTime startTime, final LocalDateTime endTime,
      final ActuationResult.RESULT result) {
    // This calls testCompleted, not testCompletedImpl, so each child's base class records errors
    // and failures before its own handling runs. This object's flags were already set by its own
    // testCompleted.
    reporters.forEach(report -> report.testCompleted(startTime, endTime, result));
  }

  @Override
  public void suiteCompleted() {
    reporters.forEach(SuiteExecutionReporter::suiteCompleted);
  }

  @Override
  public void close() {
    // Children are closed in the order they were added. If one child throws, the loop stops before
    // the later children are closed.
    for (SuiteExecutionReporter reporter : reporters) {
      reporter.close();
    }
  }
}
