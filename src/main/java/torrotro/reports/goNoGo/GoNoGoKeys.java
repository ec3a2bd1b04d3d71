package torrotro.reports.goNoGo;

import java.time.format.DateTimeFormatter;

/**
 * The names shared by the Go/No-Go report's parts: the criteria of its configuration file
 * and the keys of the report's JSON.
 */
public final class GoNoGoKeys {

    /** The format of times shown in reports. */
    public static final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Criteria (--GoNoGo-config)
    /** Lowest share of passing runs, in percent (default 100). */
    public static final String MIN_PASS_RATE = "min-pass-rate";
    /** Most runs allowed to fail or err (default: no limit). */
    public static final String MAX_FAILED_RUNS = "max-failed-runs";

    // The report's JSON
    public static final String PROJECT = "project";
    /**
     * CREATED and each suite's startTime are formatted with df, to the second.
     */
    public static final String CREATED = "created";
    public static final String CRITERIA = "criteria";
    public static final String SUITES = "suites";
    /**
     * RUNS, PASSED and FAILED are used both at the top level and in each suite's entry.
     */
    public static final String RUNS = "runs";
    public static final String PASSED = "passed";
    public static final String FAILED = "failed";
    /**
     * The pass rate is in percent (0-100), and 0 when there are no runs.
     */
    public static final String PASS_RATE = "passRate";
    /**
     * GO is true exactly when REASONS is empty.
     */
    public static final String GO = "go";
    public static final String REASONS = "reasons";

    /**
     * Holds only constants; it is never instantiated.
     */
    private GoNoGoKeys() {
    }
}
