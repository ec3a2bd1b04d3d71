/*
 * Builds a single HTML page from a Go/No-Go report JSON object, writes it into the reports
 * directory, logs the decision and, outside batch mode, opens the page in a viewer. The page has a
 * title, the GO or NO-GO decision in green or red, a list of reasons, a table of criteria, overall
 * run counts with the pass rate, and a table of suites. Strings are HTML-escaped through esc
 * before they go into the page.
 */
package torrotro.reports.goNoGo;

import static torrotro.reports.goNoGo.GoNoGoKeys.*;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config.Keys;
import torrotro.configs.RunOptions;
import torrotro.util.EnvironmentUtils;

/**
 * Writes the Go/No-Go report ({@link GoNoGoReportData}'s JSON) as an HTML page.
 */
public class GoNoGoReportHtml {

    public static final String FILE_NAME = "go-no-go.html";

    public void createHTML(JSONObject report, RunOptions options) throws TorrotroException {
        // An explicit destination wins over the project's reports location. Normalizing it makes
        // the logged path free of "." and ".." parts.
        Path outDir = options.getDestination().orElse(options.getLocation(RunOptions.ProjectLocation.Reports)).normalize();
        Path page = outDir.resolve(FILE_NAME);
        // One charset serves both the page's meta tag and the bytes written, so the declared and
        // the actual encoding match. Charset.forName throws if the configured name is unknown.
        Charset charset = Charset.forName(options.get(Keys.CHARSET, String.class));
        // getBoolean throws a JSONException when the key is missing, so a report without a
        // decision fails here, before anything is written.
        boolean go = report.getBoolean(GO);
        String decision = go ? "GO" : "NO-GO";

        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"").append(charset.name())
                .append("\"><title>Go/No-Go: ").append(esc(report.getString(PROJECT))).append("</title>\n<style>")
                .append("body{font-family:sans-serif;margin:2em} table{border-collapse:collapse} td,th{border:1px solid #999;padding:.3em .6em}")
                .append(" .decision{font-size:3em;font-weight:bold;color:").append(go ? "#2a7d2a" : "#b22222").append("}</style></head><body>\n")
                .append("<h1>").append(esc(report.getString(PROJECT))).append("</h1>\n<p>Created ")
                .append(report.getString(CREATED)).append("</p>\n<p class=\"decision\">").append(decision).append("</p>\n<ul>\n");
        // Each reason becomes one escaped list item. An empty array leaves an empty list.
        JSONArray reasons = report.getJSONArray(REASONS);
        for (int i = 0; i < reasons.length(); i++) {
            html.append("<li>").append(esc(reasons.getString(i))).append("</li>\n");
        }
        html.append("</ul>\n<h2>Criteria</h2>\n<table>\n");
        JSONObject criteria = report.getJSONObject(CRITERIA);
        for (String key : criteria.keySet()) {
            // The key is escaped, while the value is appended through its JSON toString form.
            html.append("<tr><th>").append(esc(key)).append("</th><td>").append(criteria.get(key)).append("</td></tr>\n");
        }
        // The pass rate is printed with one decimal and a percent sign, so 87.5 becomes "87.5%".
        // String.format follows the default locale, so the decimal separator can be a comma.
        html.append("</table>\n<h2>Results</h2>\n<p>").append(report.getInt(RUNS)).append(" runs: ")
                .append(report.getInt(PASSED)).append(" passed, ").append(report.getInt(FAILED)).append(" failed (pass rate ")
                .append(String.format("%.1f%%", report.getDouble(PASS_RATE))).append(").</p>\n")
                .append("<table>\n<tr><th>Suite</th><th>Started</th><th>Run source</th><th>Runs</th><th>Passed</th><th>Failed</th></tr>\n");
        JSONArray suites = report.getJSONArray(SUITES);
        for (int i = 0; i < suites.length(); i++) {
            JSONObject suite = suites.getJSONObject(i);
            // optString gives an empty string when a suite has no runSource, while the other suite
            // fields are required and throw if they are absent.
            html.append("<tr><td>").append(suite.getInt("id")).append("</td><td>").append(suite.getString("startTime"))
                    .append("</td><td>").append(esc(suite.optString("runSource"))).append("</td><td>").append(suite.getInt(RUNS))
                    .append("</td><td>").append(suite.getInt(PASSED)).append("</td><td>").append(suite.getInt(FAILED)).append("</td></tr>\n");
        }
        html.append("</table>\n</body></html>\n");

        try {
            // The directory is created only after the whole page is built. createDirectories does
            // nothing if it already exists, and writeString then creates or truncates the file.
            Files.createDirectories(outDir);
            Files.writeString(page, html, charset);
        } catch (IOException ex) {
            throw new TorrotroException("Cannot write the Go/No-Go report " + page.toAbsolutePath(), ex);
        }
        Main.log.info("Go/No-Go decision: " + decision);
        Main.log.info("Go/No-Go Report is ready at: " + page.toAbsolutePath().normalize());
        // Batch mode skips opening the page. When no HTML viewer is configured, null is passed on.
        if (!options.get(Keys.BATCH_MODE, boolean.class)) {
            EnvironmentUtils.openFile(page, options.getOptional(Keys.VIEWER_HTML, String.class).orElse(null));
        }
    }

    /**
     * "&" must be replaced first, or the entities made by the later replacements would be escaped
     * again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
