/*
 * Holds configuration values in a string-keyed map and falls back to a static table of defaults
 * whenever a value is read. Keys lists the known settings and turns each one into the string label
 * used as the map key, so the Keys and String overloads of get and addValue reach the same
 * entries. Values are added with first-write-wins semantics, and overwriteValue is the only shown
 * way to replace a stored value. Reads return the stored value if there is one, then the default,
 * and otherwise an empty Optional.
 */
package torrotro.configs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import torrotro.spacegraph.graphviz.GvGraph;

/**
 A class that manages the application's configurable values.
 This class also contain the default property values under {@link Config#defaultProperties} field.
 */

public class Config {

    /**
     * Each constant stands for one setting; its label, not the constant itself, is what the
     * properties and defaults maps are keyed by.
     */
    public enum Keys {
        
        ACTION_DELAY("selenium.action-delay"),
        AFTER_FAILURE("run.scripts.after-failure", "After Failure"),
        AFTER_SUCCESS("run.scripts.after-success", "After Success"),
		GRAPH_ORDER("visualization.order"),
        BATCH_MODE,
        BEFORE_TEST("run.scripts.before-test", "Before Test"),
        BPMN_AUTO_START("bpmn.auto-start"),
        COMMAND,
        CONFIG,        
        CROSSOVER_PROB("ensemble.genetic.crossover-prob"),
        CUSTOM,
        SAMPLE_OVERWRITE("sample.overwrite"),
        DRY_RUN("run.dry"),
        DEV_MODE("run.dev-mode"),
        ENSEMBLE_SOURCE("ensemble.source"),
        FORMAT("output.format"),
        HIGHLIGHT_FILE("source.highlight"),
        ITERATIONS("ensemble.iterations"),
        JUNIT_REPORT_FILE,
		LAYOUT("visualization.layout"),
		LOGS_OFFLINE("output.offline"),
        MAX_WINDOWS("selenium.max-windows"),
        MAX_DEPTH("run.max-depth"),
        MAX_LENGTH("sample.max-length"),
        MAX_PHENOTYPE_AGE("ensemble.genetic.max-phenotype-age"),
        MUTATION_PROB("ensemble.genetic.mutation-prob"),        
        NO_COLOR,
        NOT_GROWING_THRESHOLD("sample.not-growing-threshold"),
        NUM_OF_GENERATIONS("ensemble.genetic.generation-count"),
        NUM_TESTS,
        OBJECT_PROB("sample.object-prob"),
        OPTIMIZER("ensemble.optimizer"),
        OUTPUT_FILE("output.file"),
		VIEWER_HTML("viewer.html"),
		VIEWER_PDF("viewer.pdf"),
        PROFILE,
        PROJECT_PATH,
        RANDOM_SEED,
        RANKING_FUNCTION("ensemble.ranking-function"),
        REPORT_CONF("report.conf"),
        REPORT_TYPE("report.type"),
        RUN_SOURCE("run.source"),
        SAMPLE_SIZE("sample.size"),
        SELENIUM_BROWSER("selenium.browser"),
        SELENIUM_SERVER("selenium.server"),
        SELENIUM_IMPLICIT_WAIT("selenium.implicit-wait"),
        SETUP("run.scripts.setup", "Setup"),
		SHOW_SESSIONS("selenium.show-sessions"),
		STYLE("visualization.style"),
        GEN_SCRIPTS_SUFFIX("gen-scripts.suffix"),
        SUITE_SIZE("ensemble.size"),
        TEARDOWN("run.scripts.teardown", "Teardown"),
		GEN_BOOK_GENERATOR("gen-book.generator"),
		GEN_BOOK_SOURCE("gen-book.source"),
		TN5250("tn5250.server"),
		USE_SHALLOW_EQUALS,
		RUN_ID("source.run-id"),
        VERBOSE,
        WISH_PROB("sample.wish-prob"),
        CHARSET("report.charset"),
        SINGLE_FILE("gen-scripts.single-file"),
        GEN_SCRIPTS_GENERATOR_FUNCTION("gen-scripts.generator"),
		GEN_SCRIPTS_OVERWRITE("gen-scripts.overwrite"),
        GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR("gen-scripts.start-generator"),
        GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR("gen-scripts.end-generator"),
		GEN_SCRIPTS_SOURCE("gen-scripts.source"),
        DELETE_PREVIOUS("sample.delete-previous");
        
        /**
         * Constants built with this constructor have no explicit label, so getLabel derives one
         * from the constant name.
         */
        Keys() {}
        
        Keys(String label) {
            this.label = label;
        }
        
        /**
         * Only the script-phase keys (setup, teardown, before-test, after-success, after-failure)
         * carry a display name distinct from their label.
         */
        Keys(String label, String prettyName) {
            this.label = label;
            this.prettyName = prettyName;
        }
        
        String label;
        String prettyName;
        
        /**
         * The explicit dotted label wins; otherwise the name is lower-cased with underscores
         * turned to hyphens, e.g. NO_COLOR gives "no-color" and RANDOM_SEED gives "random-seed".
         */
        public String getLabel() {
            return label != null ? label : this.toString().toLowerCase().replaceAll("_", "-");
        }
        
        /**
         * Falls back to the label, so ACTION_DELAY displays as "selenium.action-delay" while SETUP
         * displays as "Setup".
         */
        public String getPrettyName() {
            return prettyName != null ? prettyName : getLabel();
        }
    }
    
    /**
     * Per-instance values keyed by label; with the map constructor this is the caller's own map,
     * so writes here are visible to the caller and the reverse.
     */
    private final Map<String, Object> properties;
    
    /**
     * Shared by every instance, filled once by the static block below and only read afterwards by
     * the shown code.
     */
    private static final Map<String, Object> defaultProperties = new HashMap<>();
    
    static {
        // Defaults are keyed by getLabel so that a lookup through either get overload finds them.
        defaultProperties.put(Keys.SELENIUM_SERVER.getLabel(), "http://localhost:4444/wd/hub");
        defaultProperties.put(Keys.SELENIUM_BROWSER.getLabel(), "chrome");
		defaultProperties.put(Keys.TN5250.getLabel(), "http://localhost:8421/");
        defaultProperties.put(Keys.RANKING_FUNCTION.getLabel(), "rankingFunction");
        defaultProperties.put(Keys.SAMPLE_SIZE.getLabel(), 1500);
        defaultProperties.put(Keys.WISH_PROB.getLabel(), 0.5);
        defaultProperties.put(Keys.OBJECT_PROB.getLabel(), 0.5);
        defaultProperties.put(Keys.NOT_GROWING_THRESHOLD.getLabel(), 100);
        defaultProperties.put(Keys.SUITE_SIZE.getLabel(), 10);
        defaultProperties.put(Keys.ITERATIONS.getLabel(), 50000);
        defaultProperties.put(Keys.CROSSOVER_PROB.getLabel(), 0.7);
        defaultProperties.put(Keys.MUTATION_PROB.getLabel(), 0.05);
        defaultProperties.put(Keys.NUM_OF_GENERATIONS.getLabel(), 3000);
        defaultProperties.put(Keys.MAX_PHENOTYPE_AGE.getLabel(), 5);
        // The max-depth default is taken from a constant on RunOptions, keeping the two in step.
        defaultProperties.put(Keys.MAX_DEPTH.getLabel(), RunOptions.DEFAULT_MAX_DEPTH);
        defaultProperties.put(Keys.MAX_LENGTH.getLabel(), 500);
        defaultProperties.put(Keys.GEN_SCRIPTS_SUFFIX.getLabel(), "py");
        defaultProperties.put(Keys.CHARSET.getLabel(), "UTF-8");
        defaultProperties.put(Keys.CONFIG.getLabel(), "config/provengo.yml");
        defaultProperties.put(Keys.OPTIMIZER.getLabel(), "genetic");
        defaultProperties.put(Keys.PROJECT_PATH.getLabel(), new File(""));
        defaultProperties.put(Keys.GEN_SCRIPTS_GENERATOR_FUNCTION.getLabel(), "generateScript");
        defaultProperties.put(Keys.GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR.getLabel(), "singleFileStart");
        defaultProperties.put(Keys.GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR.getLabel(), "singleFileEnd");
        defaultProperties.put(Keys.SINGLE_FILE.getLabel(), false);
        defaultProperties.put(Keys.GEN_BOOK_GENERATOR.getLabel(), "TEST_BOOK");
        defaultProperties.put(Keys.GEN_SCRIPTS_OVERWRITE.getLabel(), false);
        // Stored as the enum constant's name, a String, so it must be read with String.class.
        defaultProperties.put(Keys.LAYOUT.getLabel(), GvGraph.RankDir.vertical.name());
        defaultProperties.put(Keys.ENSEMBLE_SOURCE.getLabel(), "samples.json");
        defaultProperties.put(Keys.GEN_BOOK_SOURCE.getLabel(), "ensemble.json");
        defaultProperties.put(Keys.GEN_SCRIPTS_SOURCE.getLabel(), "ensemble.json");
		defaultProperties.put(Keys.GRAPH_ORDER.getLabel(), "lexicographic");
        // others
        defaultProperties.put(Keys.BATCH_MODE.getLabel(), false);
        defaultProperties.put(Keys.SAMPLE_OVERWRITE.getLabel(), false);
        defaultProperties.put(Keys.DRY_RUN.getLabel(), false);
        defaultProperties.put(Keys.MAX_WINDOWS.getLabel(), false);
        defaultProperties.put(Keys.NO_COLOR.getLabel(), false);
        defaultProperties.put(Keys.VERBOSE.getLabel(), false);
        defaultProperties.put(Keys.USE_SHALLOW_EQUALS.getLabel(), false);
        defaultProperties.put(Keys.SHOW_SESSIONS.getLabel(), false);
        defaultProperties.put(Keys.SINGLE_FILE.getLabel(), false);
        defaultProperties.put(Keys.GEN_SCRIPTS_OVERWRITE.getLabel(), false);
        defaultProperties.put(Keys.LOGS_OFFLINE.getLabel(), false);
        defaultProperties.put(Keys.DEV_MODE.getLabel(), false);
    }
    
    public Config() {
        this.properties = new HashMap<>();
    }
    
    /**
     * The map is kept as passed; a null map makes every later read or write throw
     * NullPointerException.
     */
    public Config(Map<String, Object> properties) {
        this.properties = properties;
    }
    
    public <T> Optional<T> get(String key, Class<T> classType) {
        // A stored null is treated like a missing entry and falls through to the default.
        // classType only fixes T; the cast is unchecked, so a value of another type fails with
        // ClassCastException only where the caller uses it. E.g. with SAMPLE_SIZE unset,
        // get(Keys.SAMPLE_SIZE, Integer.class) yields Optional of 1500.
        return Optional.ofNullable((T) Optional.ofNullable(properties.get(key)).orElse(defaultProperties.get(key)));
    }
    
    public <T> Optional<T> get(Keys key, Class<T> classType) {
        return get(key.getLabel(), classType);
    }
    
    public void addValue(String key, Object value) {
        // putIfAbsent keeps an existing non-null value, so the first value added for a key wins;
        // an entry mapped to null is replaced.
        properties.putIfAbsent(key, value);
    }
    
    public void addValue(Keys key, Object value) {
        addValue(key.getLabel(), value);
    }
    
    public void overwriteValue(Keys key, Object value) {
        // Replaces unconditionally, unlike addValue.
        properties.put(key.getLabel(), value);
    }
    
    // not the "putAll" as it won't override values if already exist.
    public void addValues(Map<String, Object> properties) {
        // The parameter shadows the field, so this walks the argument map and routes every entry
        // through addValue.
        properties.forEach(this::addValue);
    }
    
    public Set<String> getKeys() {
        // Only explicitly stored keys appear, not defaults, and the result is the map's live key
        // view.
        return properties.keySet();
    }
    
    public boolean isDefaultValue(Keys key) {
        // True only when no non-null value is stored and a default exists; an unset SAMPLE_SIZE
        // gives true, while an unset ACTION_DELAY gives false because it has no default.
        if (properties.get(key.getLabel()) == null && defaultProperties.containsKey(key.getLabel())) {
            return true;
        }
        return false;
    }
}
