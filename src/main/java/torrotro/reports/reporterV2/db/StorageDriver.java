/*
 * Defines the storage contract for the report database. It creates the schema, writes suites,
 * runs, suite and run scripts, event selections, actuations and artifacts, and reads them back by
 * suite, run or event id. It also gives the database version and closes the store.
 */
package torrotro.reports.reporterV2.db;

import java.util.List;

import torrotro.TorrotroException;
import torrotro.reports.LoggerArtifact;

public interface StorageDriver {
    public String getDbVersion();

    void createDatabase() throws TorrotroException;

    public void addSuite(SuiteRunEntry suite);

    public void addRun(SingleRunEntry singleRun);

    public void addSuiteScript(ScriptRecordEntry suiteScriptRecord);

    public void addSingleRunScript(ScriptRecordEntry singleRunScriptRecord);

    public void addEvent(EventSelectionEntry eventSelectionEntry);

    public void actuationPerformed(ActuationRecordEntry actuationRecordEntry);

    public void endRun(SingleRunEntry singleRunEntry);

    /**
     * Unlike the other add methods, which return void, this one returns the entry it built from
     * the logger artifact, so the caller gets that entry back.
     */
    public LoggedArtifactsEntry addLoggedArtifacts(LoggerArtifact loggerArtifact);

    List<SuiteRunEntry> getAllSuites();

    List<SingleRunEntry> getAllRuns(int suiteId);

    SingleRunEntry getFullRun(int runId);

    SuiteRunMetadata getSuiteRunMd(int suiteRunId);

    List<EventSelectionEntry> getRunTrace(int runId);

    List<ActuationRecordEntry> getAllActuations(int eventId);

    /**
     * Returns list of artifacts filtered by suiteRunId, singleRunId, or actuationRecordId.
     * @param suiteRunId
     * @param singleRunId
     * @param actuationRecordId
     * @return matching artifacts
     */
    List<LoggedArtifactsEntry> getAllArtifacts(int suiteRunId,
                                               int singleRunId,
                                               int actuationRecordId);

    void close();
}
