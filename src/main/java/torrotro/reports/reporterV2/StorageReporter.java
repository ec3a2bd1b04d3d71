/*
 * Saves each reporter callback as a record through a SQLite-backed storage driver built from the
 * run options. Suite and test starts open suite and run records, and script, event and actuation
 * callbacks add entries. Test completion finishes the run with its end time and result.
 * eventCompleted and suiteCompleted keep the base no-ops, and close shuts the driver.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationResult;
import torrotro.reports.ActuationSummary;
import torrotro.reports.reporterV2.db.ActuationRecordEntry;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.ScriptRecordEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.runsourceio.JsonTraceCodecUtils;

public class StorageReporter extends SuiteExecutionReporter {

  /**
   * The driver is created once in the constructor and used for every record until close.
   */
  private final StorageDriver storageDriver;


  /**
   * Creating the driver can throw TorrotroException, in which case construction fails before any
   * callback runs.
   */
  public StorageReporter(final RunOptions opts) throws TorrotroException {
    this.storageDriver = new SqliteStorageDriver(opts);
  }

  @Override
  public void suiteStarted(final String projectName, final LocalDateTime startTime, final String runSource) {
    final SuiteRunEntry suite = new SuiteRunEntry(projectName, startTime, runSource);
    storageDriver.addSuite(suite);
  }

  @Override
  public void testStarted(final LocalDateTime startTime) {
    final SingleRunEntry test = new SingleRunEntry(startTime);
    storageDriver.addRun(test);
  }

  @Override
  public void runScriptPerformed(final String headline, final String script, final byte[] scriptOutput,
      final int exitValue, final ActuationResult result) {
    // Only the result type is stored, not the whole ActuationResult, together with the output
    // bytes and the exit value.
    final ScriptRecordEntry scriptRecordEntry =
        new ScriptRecordEntry(headline, script, exitValue, result.getType(), scriptOutput);
    storageDriver.addSingleRunScript(scriptRecordEntry);
  }

  @Override
  public void suiteScriptPerformed(final String headline, final String script, final byte[] scriptOutput,
      final int exitValue, final ActuationResult result) {
    final ScriptRecordEntry scriptRecordEntry =
        new ScriptRecordEntry(headline, script, exitValue, result.getType(), scriptOutput);
    // The entry has the same shape as a run script but is filed as a suite-level script.
    storageDriver.addSuiteScript(scriptRecordEntry);
  }

  @Override
  public void eventSelected(final Scriptable scope, final BEvent bEvent) {
    // The event data is serialized on its own, apart from the full event JSON, and both are
    // stored.
    final String data = JsonTraceCodecUtils.getJsonUsingJavascript(bEvent.getData());
    final JSONObject json = JsonTraceCodecUtils.eventToJson(bEvent, scope);
    // optQuery returns null when the event has no data object or no hidden member, so such events
    // are stored with hidden false. Data {hidden: true} gives hidden true.
    final Object hidden = json.optQuery("/data/hidden");
    json.put("hidden", hidden != null && (boolean) hidden);
    final EventSelectionEntry event = new EventSelectionEntry(bEvent.getName(), data, json.toString());
    storageDriver.addEvent(event);
  }

  @Override
  public void actuationPerformed(final BEvent bEvent, final ActuationSummary actuationSummary,
      final Actuator actuator) {
    final String actuatorName = actuator.getClass().getSimpleName();
    final ActuationResult actuationResult = actuationSummary.getResult();
    final ActuationResult.RESULT result = actuationResult.getType();
    final String remarks = actuationSummary.getRemarks();
    final ActuationRecordEntry actuationResultEntry =
        new ActuationRecordEntry(actuatorName, result, remarks, actuationResult.getMessage());
    storageDriver.actuationPerformed(actuationResultEntry);
    // Each artifact is stored as its own record, after the actuation entry.
    if (!actuationSummary.getArtifacts().isEmpty()) {
      actuationSummary.getArtifacts().stream().forEach(storageDriver::addLoggedArtifacts);
    }
  }

  @Override
  public void actuationSkipped(final BEvent bEvent) {
    final ActuationResult actuationResult = ActuationResult.SKIPPED;
    final ActuationResult.RESULT result = actuationResult.getType();
    final ActuationRecordEntry actuationResultEntry =
        new ActuationRecordEntry("", result, "Skip actuation");
    storageDriver.actuationPerformed(actuationResultEntry);
  }

  @Override
  public void testCompletedImpl(final LocalDateTime startTime, final LocalDateTime endTime,
      final ActuationResult.RESULT result) {
    // A new entry holding the start time, end time and result is passed to endRun.
    final SingleRunEntry test = new SingleRunEntry(startTime, endTime, result);
    storageDriver.endRun(test);
  }

  @Override
  public void close() {
    storageDriver.close();
  }
}
