/*
 * Runs the analyze command on a copied project whose model is replaced by MODEL and whose
 * login.combi is removed. It then reads products/run-source/testSpace.<format>. The tests check
 * node and edge counts in the JSON, the styling of states, edges and labels in the Graphviz text,
 * and a one-page PDF when Graphviz is found. Each analyze call overwrites the same output file for
 * its format, so a test reads it right after the call.
 */
package torrotro.runmodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.util.EnvironmentUtils;

/** analyze: the state-space map as json, gv and pdf, with its hot and invalid states and highlighted runs. */
public class AnalysisModeTest {

    /** A choice, a hot state (waiting to store the cookie) and a failed assertion (logout after storing it). */
    private static final String MODEL = String.join("\n",
            "bthread('user', function () {",
            "    request(Event('login'));",
            "    if (maybe('remember me')) {",
            "        bp.hot(true).sync({request: Event('store cookie')});",
            "    }",
            "    request(Event('logout'));",
            "});",
            "bthread('guard', function () {",
            "    waitFor(Event('store cookie'));",
            "    waitFor(Event('logout'));",
            "    bp.ASSERT(false, 'logged out with a stored cookie');",
            "});", "");

    /**
     * Files.delete throws when login.combi is absent, so the copied example project must contain
     * it.
     */
    private static Path project() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        Files.writeString(project.resolve("spec/js/model.js"), MODEL);
        Files.delete(project.resolve("spec/combies/login.combi"));
        return project;
    }

    /**
     * Options come from BehindLicenceCheck.start and the BProgram from Main.setupBProgram before
     * AnalysisMode.go runs. For pdf the function returns null and the caller loads the file
     * itself.
     */
    private static String analyze(Path project, String format, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("--batch-mode", "analyze", "-f", format));
        args.addAll(List.of(more));
        args.add(project.toString());
        RunOptions options = BehindLicenceCheck.start(args.toArray(String[]::new));
        new AnalysisMode(Main.setupBProgram(options)).go(options);
        Path out = project.resolve("products/run-source/testSpace." + format);
        return format.equals("pdf") ? null : Files.readString(out);
    }

    @Test
    public void mapsTheSpaceAsJsonGvAndPdf() throws Exception {
        Path project = project();
        JSONObject json = new JSONObject(analyze(project, "json"));
        // The model's tree accounts for the 7 states and 6 edges. login leads to one state, each
        // answer to the maybe branches to another, store cookie adds one, and each branch ends
        // with its own logout.
        assertEquals(7, json.getJSONArray("nodes").length());
        assertEquals(6, json.getJSONArray("edges").length());
        assertTrue(json.getJSONArray("nodes").toList().contains(json.getString("start")));

        String gv = analyze(project, "gv");
        // The failed assertion's state is a red hexagon. Its message is broken over lines with
        // <br/>.
        assertTrue(gv, gv.matches("(?s).*\\[color=\"red\", fontcolor=\"red\", shape=\"hexagon\", "
                + "label=<logged out with<br/>a stored<br/>cookie>];.*"));
        assertTrue(gv, gv.contains("[color=\"#FF5454\", peripheries=\"2\"];"));
        // The ln_ labels reach ln_6 and stop there.
        assertTrue(gv, gv.contains("ln_6 [label=") && !gv.contains("ln_7"));
        assertTrue(gv, gv.contains("<font color='#006688'>Yes</font>"));

        // The PDF part is skipped when getGraphvizPath() is empty.
        if (EnvironmentUtils.getGraphvizPath().isPresent()) { // CI installs Graphviz
            analyze(project, "pdf");
            try (PDDocument pdf = PDDocument.load(project.resolve("products/run-source/testSpace.pdf").toFile())) {
                assertEquals(1, pdf.getNumberOfPages());
                assertEquals("Acmeware", pdf.getDocumentInformation().getCreator());
            }
        }
    }

    @Test
    public void highlightDrawsTheRunsEdgesInBlack() throws Exception {
        Path project = project();
        // One run follows the "remember me" branch: login, the maybe answered true, then store
        // cookie.
        Files.writeString(project.resolve("run.json"), "[[{\"name\":\"login\",\"data\":null},"
                + "{\"name\":\"remember me?\",\"data\":{\"lib\":\"bp-base\",\"type\":\"maybe\",\"name\":\"remember me\",\"value\":true}},"
                + "{\"name\":\"store cookie\",\"data\":null}]]");
        String gv = analyze(project, "gv", "--highlight", "run.json", "--style", "raw");
        assertTrue(gv, gv.contains("highlights: run.json"));
        // In raw style, edges off the highlighted run default to this grey.
        assertTrue(gv, gv.contains("edge [fontname=\"Courier\", color=\"#A9A9A9\"];"));
        assertEquals(6, gv.lines().filter(l -> l.contains("->") && l.contains("color=\"#000000\", penwidth=\"2\"")).count());
        // Raw style breaks "store cookie" at the space, written as an escaped \n, and still draws
        // the edge black and thick.
        assertTrue(gv, gv.matches("(?s).*\\[label=\"\\[BEvent name:store\\\\ncookie]\", [^\\n]*color=\"#000000\", penwidth=\"2\"].*"));
        assertEquals(2, gv.lines().filter(l -> l.contains("name:logout]") && l.endsWith("color=\"none\"];")).count());

        // A one-event model is enough for the hyphen case, and no highlight is given this time.
        Files.writeString(project.resolve("spec/js/model.js"), "bthread('in', function () { request(Event('check-in,boarding-pass')); });\n");
        gv = analyze(project, "gv", "--style", "raw"); // a line breaks after a hyphen, which stays on it
        assertTrue(gv, gv.contains("[label=\"[BEvent name:check-\\nin,boarding-pass]\""));
    }

    @Test
    public void labelsEscapeMarkupAndStateMachinesWithoutAColorKeepTheDefault() throws Exception {
        Path project = project();
        // Both the maybe's name and the session's name contain < and >, and they must reach the
        // HTML-like labels escaped.
        Files.writeString(project.resolve("spec/js/model.js"), "//@provengo summon selenium\n"
                + "bthread('user', function () { if (maybe('a < b')) { new SeleniumSession('<shop>').click('//a'); } });\n");
        // lamp is given '#ff0000' and door has no colour.
        Files.writeString(project.resolve("spec/js/door.states.js"),
                "stateMachine('lamp', {on: ['off'], off: []}, '#ff0000');\nstateMachine('door', {open: ['shut'], shut: []});\n");
        String gv = analyze(project, "gv");
        assertTrue(gv, gv.contains(">a &lt; b?</font>") && gv.contains(">&lt;shop&gt;</font>"));
        assertTrue(gv, gv.contains("<td bgcolor='#f1e6ff'><font color='black' point-size='9'>door</font>"));
        // The lamp's colour must not spill over to door's cell.
        assertFalse(gv, gv.contains("<td bgcolor='#ff0000'><font color='white' point-size='9'>door</font>"));
    }
}
