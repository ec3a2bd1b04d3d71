/*
 * Aggregates summary figures for one suite run: its id, start, duration and run count, the count
 * for each result type, and the event count for each run id. Counts are either set directly or
 * incremented one at a time. A lookup for a key that was never stored returns 0 rather than null.
 */
package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import torrotro.reports.ActuationResult;

public class SuiteRunMetadata {

    private int id;
    private LocalDateTime start;
    private Duration duration;
    private int runCount;

    // Counts per result type and events per run
    private final Map<ActuationResult.RESULT, Integer> results = new EnumMap<>(ActuationResult.RESULT.class);
    /**
     * Keyed by run id, with the number of events recorded for that run as the value.
     */
    private final Map<Integer, Integer> eventCountPerRun = new HashMap<Integer, Integer>();


    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public LocalDateTime getStart() {
        return start;
    }
    public void setStart(LocalDateTime start) {
        this.start = start;
    }
    public Duration getDuration() {
        return duration;
    }
    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void setResult(ActuationResult.RESULT e, int count) {
        results.put(e, count);
    }

    public int getResult(ActuationResult.RESULT resType) {
        return results.getOrDefault(resType, 0);
    }

    /**
     * The name is upper-cased and trimmed before it is mapped to the enum, so " abc " is looked up
     * as "ABC".
     */
    public int getResult(String resTypeName) {
        return results.getOrDefault(ActuationResult.RESULT.getEnum(resTypeName.toUpperCase().trim()), 0);
    }

    /**
     * Reads the current count, which is 0 when absent, and stores one more: for example, 2 becomes
     * 3, and a type never seen becomes 1.
     */
    void incResult(ActuationResult.RESULT resType) {
        results.put(resType, 1 + getResult(resType));
    }

    public void setEventCount(int runId, int count) {
        eventCountPerRun.put(runId, count);
    }

    public int getEventCount(int runId) {
        return eventCountPerRun.getOrDefault(runId, 0);
    }

    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

}
