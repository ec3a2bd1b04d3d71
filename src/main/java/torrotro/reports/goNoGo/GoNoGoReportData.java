/*
 * Builds the Go/No-Go report as a JSON object. It first reads the criteria, then opens the SQLite
 * runs database and walks every stored suite in id order. For each suite it records the runs,
 * passed and failed counts and adds them to the totals, then closes the database. Finally it
 * compares the totals with the criteria and collects the reasons for failing; go is true only when
 * no reason was collected.
 */
package torrotro.reports.goNoGo;

import static torrotro.reports.goNoGo.GoNoGoKeys.*;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.BadConfigurationException;
import torrotro.configs.Config.Keys;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationResult.RESULT;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;

/**
 * Judges the runs stored in the runs database against the criteria of the Go/No-Go configuration
 * file (a YAML dictionary, e.g. {@code min-pass-rate: 90} and {@code max-failed-runs: 2}).
 * A run passes when its result is SUCCESS or OK; any other result counts as a failed run.
 */
public class GoNoGoReportData {

    public JSONObject createReportJSON(RunOptions options) throws TorrotroException {
        JSONObject criteria = readCriteria(options);
        JSONArray suitesJson = new JSONArray();
        int runs = 0;
        int passed = 0;
        StorageDriver db = new SqliteStorageDriver(options);
        try {
            List<SuiteRunEntry> suites = db.getAllSuites();
            // Sorts the returned list in place, so getAllSuites must return a modifiable list;
            // suites then appear in the report in id order.
            suites.sort(Comparator.comparing(SuiteRunEntry::getId));
            for (SuiteRunEntry suite : suites) {
                SuiteRunMetadata md = db.getSuiteRunMd(suite.getId());
                // Only SUCCESS and OK count as passed, and failed is the rest of the run count;
                // for example, 10 runs with 7 SUCCESS and 1 OK give 8 passed and 2 failed.
                int suitePassed = md.getResult(RESULT.SUCCESS) + md.getResult(RESULT.OK);
                suitesJson.put(new JSONObject()
                        .put("id", suite.getId())
                        .put("startTime", df.format(suite.getStartTime()))
                        .put("runSource", suite.getRunSource())
                        .put(RUNS, md.getRunCount())
                        .put(PASSED, suitePassed)
                        .put(FAILED, md.getRunCount() - suitePassed));
                runs += md.getRunCount();
                passed += suitePassed;
            }
        } finally {
            // Runs even when reading a suite throws, so the database is closed on every path.
            db.close();
        }

        int failed = runs - passed;
        // With no runs the pass rate is reported as 0 to avoid dividing by zero; 8 passed out of
        // 10 gives 80.0.
        double passRate = runs == 0 ? 0 : 100.0 * passed / runs;
        JSONArray reasons = new JSONArray();
        // An empty database is a no-go on its own, and the pass-rate criterion is checked only
        // when there are runs.
        if (runs == 0) {
            reasons.put("No test runs are stored in the runs database.");
        } else if (passRate < criteria.getDouble(MIN_PASS_RATE)) {
            // For example, a minimum of 90 and a measured rate of 80.0 give "The pass rate, 80.0%,
            // is below the minimum of 90%."
            reasons.put(String.format("The pass rate, %.1f%%, is below the minimum of %s%%.", passRate, criteria.get(MIN_PASS_RATE)));
        }
        // Checked only when max-failed-runs is set; a limit of 2 with 3 failed runs adds a reason,
        // and this can add a second reason after a pass-rate one.
        if (criteria.has(MAX_FAILED_RUNS) && failed > criteria.getInt(MAX_FAILED_RUNS)) {
            reasons.put(String.format("%d runs failed; at most %d may fail.", failed, criteria.getInt(MAX_FAILED_RUNS)));
        }
        // The project name is the last element of the project path.
        return new JSONObject()
                .put(PROJECT, options.getProjectPath().getFileName().toString())
                .put(CREATED, df.format(LocalDateTime.now()))
                .put(CRITERIA, criteria)
                .put(SUITES, suitesJson)
                .put(RUNS, runs)
                .put(PASSED, passed)
                .put(FAILED, failed)
                .put(PASS_RATE, passRate)
                .put(GO, reasons.isEmpty())
                .put(REASONS, reasons);
    }

    /** Reads the criteria from the file named by --GoNoGo-config, over the defaults. */
    private JSONObject readCriteria(RunOptions options) throws TorrotroException {
        // By default the pass rate must be 100 percent; max-failed-runs has no default, which
        // means no limit.
        JSONObject criteria = new JSONObject().put(MIN_PASS_RATE, 100);
        Optional<String> conf = options.getOptional(Keys.REPORT_CONF, String.class);
        if (conf.isEmpty()) {
            Main.log.info("No Go/No-Go configuration given (--GoNoGo-config): every run must pass.");
            return criteria;
        }
        Path path = options.adjustPathToProject(Path.of(conf.get()));
        Object loaded;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // SafeConstructor builds only standard YAML types such as maps, lists, strings and
            // numbers, never arbitrary Java objects.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (IOException | YAMLException ex) {
            // Both read errors and parse errors become a configuration error that names the file.
            throw new BadConfigurationException(path.toString(), "Cannot read the Go/No-Go configuration: " + ex);
        }
        // An empty YAML document loads as null and leaves the defaults in place.
        if (loaded == null) {
            return criteria;
        }
        if (!(loaded instanceof Map)) {
            throw new BadConfigurationException(path.toString(), "The Go/No-Go configuration is not a YAML dictionary.");
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Valid only for a non-negative number under a known key. min-pass-rate may be any
            // number up to 100, such as 92.5. max-failed-runs must load as an Integer, so 2.0 or a
            // number too large for an int is rejected. Unknown keys are always rejected.
            boolean valid = entry.getValue() instanceof Number value && value.doubleValue() >= 0
                    && switch (key) {
                        case MIN_PASS_RATE -> value.doubleValue() <= 100;
                        case MAX_FAILED_RUNS -> value instanceof Integer;
                        default -> false;
                    };
            if (!valid) {
                throw new BadConfigurationException(path.toString(), String.format(
                        "Bad criterion '%s: %s'. Known criteria: %s (0-100) and %s (a whole number from 0).",
                        key, entry.getValue(), MIN_PASS_RATE, MAX_FAILED_RUNS));
            }
            // Stores the loaded value over the default, so a given min-pass-rate replaces 100.
            criteria.put(key, entry.getValue());
        }
        return criteria;
    }
}
