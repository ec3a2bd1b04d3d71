/*
 * Carries one suite run: its project name, start time, run source and the script records run at
 * suite level. The four-argument constructor is for a row read back with its id, and the
 * three-argument one is for a new suite. toJson nests each script record's own JSON inside a
 * scriptsRecord array.
 */
package torrotro.reports.reporterV2.db;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import torrotro.reports.goNoGo.GoNoGoKeys;

public class SuiteRunEntry implements DbEntry {
    private int id;
    private String projectName;
    private LocalDateTime startTime;
    private String runSource;
    /**
     * This can stay null, and the getter replaces a null list with an empty one.
     */
    private List<ScriptRecordEntry> scriptsRecord;

    /**
     * This constructor matches a row read back from storage, with its id already known.
     */
    public SuiteRunEntry(int id, String projectName, LocalDateTime startTime, String runSource) {
        this.id = id;
        this.projectName = projectName;
        this.startTime = startTime;
        this.runSource = runSource;
    }

    /**
     * This constructor is for a new suite: the id stays 0 until setId assigns one.
     */
    public SuiteRunEntry(String projectName, LocalDateTime startTime, String runSource) {
        this.projectName = projectName;
        this.startTime = startTime;
        this.runSource = runSource;
    }

    @Override
    public int getId() {
            return id;
    }

    public void setId(int id) {
            this.id = id;
    }

    public String getProjectName() {
            return projectName;
    }

    public void setProjectName(String projectName) {
            this.projectName = projectName;
    }

    public LocalDateTime getStartTime() {
            return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
            this.startTime = startTime;
    }

    public String getRunSource() {
            return runSource;
    }

    public void setRunSource(String runSource) {
            this.runSource = runSource;
    }

    public List<ScriptRecordEntry> getScriptsRecord() {
        // A null list becomes an immutable empty list, so a suite with no scripts serializes as
        // "scriptsRecord": [].
        return Optional.ofNullable(scriptsRecord).orElse(List.of());
    }

    public void setScriptsRecord(List<ScriptRecordEntry> scriptsRecord) {
        this.scriptsRecord = scriptsRecord;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", getId())
                .put("projectName", getProjectName())
                .put("startTime", GoNoGoKeys.df.format(startTime))
                .put("runSource", getRunSource())
                .put("scriptsRecord", new JSONArray(getScriptsRecord().stream().map(o -> o.toJson()).toArray()));
    }
}
