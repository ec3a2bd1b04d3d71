/*
 * Represents one run inside a suite run: its start time, duration and result, plus optional lists
 * of event selections and script records that are attached through setters. The three constructors
 * match three stages. The first reads a stored row, mapping the result text to the enum and a null
 * result to TERMINATED. The second writes a finished run and computes the duration from the start
 * and end times. The third opens a run with only a start time. The list getters and eventCount
 * treat an unset list as empty.
 */
package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import torrotro.reports.ActuationResult;
import torrotro.reports.goNoGo.GoNoGoKeys;
import torrotro.util.DateTimeUtils;

/**
 * Bean class used as records entry in adapter
 * Contains:
 * - start time
 * - duration
 * - result
 * - event selections
 * - scripts records
 */
public class SingleRunEntry implements DbEntry {
    private int id;
    private int suiteRunId;
    private LocalDateTime startTime;
    private Duration duration;
    /**
     * This can be null when the run is built by the start-time-only constructor, or by the write
     * constructor with a null result. toJson then leaves the key out.
     */
    private ActuationResult.RESULT result;
    private List<ScriptRecordEntry> scriptsRecord;
    private List<EventSelectionEntry> events;

    /**
     * Constructor used for reading from the storage:
     * - id
     * - suiteRunId
     * - startTime
     * - duration
     * - result (text representation is mapped to enum)
     * @param id
     * @param suiteRunId
     * @param startTime
     * @param duration
     * @param result
     */
    public SingleRunEntry(int id, int suiteRunId, LocalDateTime startTime, Duration duration, String result) {
        this.id = id;
        this.suiteRunId = suiteRunId;
        this.startTime = startTime;
        this.duration = duration;
        // A stored run whose result column is null reads back as TERMINATED rather than null.
        this.result = result != null ? ActuationResult.RESULT.getEnum(result) : ActuationResult.RESULT.TERMINATED;
    }

    /**
     * Constructor used for writing to db.
     * @param startTime
     * @param endTime
     * @param result
     */
    public SingleRunEntry(LocalDateTime startTime, LocalDateTime endTime, ActuationResult.RESULT result) {
        this.startTime = startTime;
        // The duration is end minus start. For example, a start of 10:00:00 and an end of 10:02:30
        // give PT2M30S, and an end earlier than the start gives a negative duration.
        this.duration = calcDuration(startTime, endTime);
        this.result = result;
    }

    /**
     * Constructor used when initializing the reporting process
     * @param startTime
     */
    public SingleRunEntry(LocalDateTime startTime) {
        // Only the start time is set here. The id and suiteRunId stay 0 and the duration and
        // result stay null until the setters fill them.
        this.startTime = startTime;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSuiteRunId() {
        return suiteRunId;
    }

    public void setSuiteRunId(int suiteRunId) {
        this.suiteRunId = suiteRunId;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public ActuationResult.RESULT getResult() {
        return result;
    }

    public void setResult(ActuationResult.RESULT result) {
        this.result = result;
    }

    /**
     * Counts the events without building an empty list, and gives 0 while events is unset.
     */
    public int eventCount() {
        return events != null ? events.size() : 0;
    }

    private Duration calcDuration(LocalDateTime startTime, LocalDateTime endTime) {
        return Duration.between(startTime, endTime);
    }

    @Override
    public JSONObject toJson() {
        // Only scalar fields are serialized here; the event selections and script records are left
        // out of this object.
        JSONObject obj = new JSONObject()
                .put("id", getId())
                .put("suiteRunId", getSuiteRunId())
                .put("startTime", GoNoGoKeys.df.format(startTime))
                .put("duration", DateTimeUtils.format(getDuration()));
        // A null result leaves the result key out entirely instead of writing a null value.
        if (getResult() != null) {
            obj.put("result", getResult().toString());
        }
        return obj;
    }

    public List<EventSelectionEntry> getEvents() {
        // The fallback list is immutable, so callers can't add to it to populate the events;
        // setEvents has to supply the list.
        return events != null ? events : Collections.emptyList();
    }

    public void setEvents(List<EventSelectionEntry> events) {
        this.events = events;
    }

    public List<ScriptRecordEntry> getScriptsRecord() {
        // Works the same way as getEvents: an unset list reads as an immutable empty list.
        return scriptsRecord != null ? scriptsRecord : Collections.emptyList();
    }

    public void setScriptsRecord(List<ScriptRecordEntry> scriptsRecord) {
        this.scriptsRecord = scriptsRecord;
    }
}
