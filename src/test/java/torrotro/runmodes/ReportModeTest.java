/*
 * Builds one project in storeRuns and runs its model twice with the run mode: first the
 * runtime-value assertion expects alice and passes, then it expects bob and fails, leaving two
 * stored suites. The tests call the report mode on that shared project and read the HTML it writes
 * under products/reports. These pages are the test log, with index, suite and run pages, and the
 * go/no-go page, whose verdict follows an optional YAML config. A separate copy checks that a runs
 * database with a changed version stops the report and leaves no file descriptor open on it.
 */
package torrotro.runmodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.ExitCode;
import torrotro.TorrotroException;
import torrotro.configs.BadConfigurationException;

/** report: the test log and the go/no-go page, over a passing run (suite 1) and a failing one (suite 2) stored by run. */
public class ReportModeTest {

    /**
     * A model template whose b-thread stores user as alice and asserts it equals EXPECTED;
     * storeRuns replaces EXPECTED with alice for a passing run and with bob for a failing one.
     */
    private static final String MODEL = String.join("\n",
            "//@provengo summon control",
            "//@provengo summon runtimevalues",
            "bthread('user', function () {",
            "    Ctrl.marker('start');",
            "    rtv.store('user', 'alice');",
            "    rtv.assertThat('@{user}', 'EXPECTED', function (a, b) { return a === b; }, 'user should be EXPECTED');",
            "});", "");

    /**
     * Set once in storeRuns and shared by every test, so the tests that rewrite config/gonogo.yml
     * all change this same folder.
     */
    private static Path project;

    @BeforeClass
    public static void storeRuns() throws Exception {
        project = BehindLicenceCheck.copyProject();
        Files.writeString(project.resolve("spec/js/model.js"), MODEL.replace("EXPECTED", "alice"));
        new TestExecutionMode().go(BehindLicenceCheck.start("--batch-mode", "run", project.toString()));
        Files.writeString(project.resolve("spec/js/model.js"), MODEL.replace("EXPECTED", "bob"));
        // The failing run must end with TestFailuresFound, the code exitCodeOf returns for the
        // mode's outcome.
        assertEquals(ExitCode.TestFailuresFound.getValue(), BehindLicenceCheck.exitCodeOf(() ->
                new TestExecutionMode().go(BehindLicenceCheck.start("--batch-mode", "run", project.toString()))));
    }

    /**
     * Runs the report mode and reads the page from products/reports of the shared project,
     * whatever project the arguments name.
     */
    private static String report(Path page, String... args) throws Exception {
        new ReportMode().go(BehindLicenceCheck.start(args));
        return Files.readString(project.resolve("products/reports").resolve(page));
    }

    @Test
    public void testLogHasProjectSuiteAndRunPages() throws Exception {
        // --charset sets the meta charset of the page; the index links suite 2 and counts its one
        // failed run.
        String index = report(Path.of("index.html"), "--batch-mode", "report", "--charset", "ISO-8859-1", project.toString());
        assertTrue(index, index.contains("<meta charset=\"ISO-8859-1\">"));
        assertTrue(index, index.contains("<a href=\"suites/suite-2/index.html\">Suite 2</a>"));
        assertTrue(index, index.contains("1 FAIL"));
        Path suite = project.resolve("products/reports/suites/suite-2");
        String suitePage = Files.readString(suite.resolve("index.html"));
        assertTrue(suitePage, suitePage.contains("<a href=\"runs/run-2/index.html\">Run 2</a>"));
        assertTrue(Files.exists(suite.resolve("suite-2-sample.json")));
        String run = Files.readString(suite.resolve("runs/run-2/index.html"));
        // The failing run's page shows the assertion message with bob, the value EXPECTED took in
        // the second run.
        assertTrue(run, run.contains("<span class=\"FAIL\">FAIL</span> RuntimeValueActuator: user should be bob"));
        assertTrue(run, run.contains("<span class=\"OK\">OK</span> ControlActuator"));
    }

    @Test
    public void goNoGoTurnsOnItsCriteria() throws Exception {
        Path page = Path.of("go-no-go.html");
        String config = project.resolve("config/gonogo.yml").toString();
        // With no config the verdict is NO-GO; min-pass-rate 50 turns it to GO, because one pass
        // in two runs is exactly 50 percent.
        assertTrue(report(page, "--batch-mode", "report", "-t", "gonogo", project.toString()).contains(">NO-GO<"));
        Files.writeString(Path.of(config), "min-pass-rate: 50\n");
        assertTrue(report(page, "--batch-mode", "report", "-t", "gonogo", "--GoNoGo-config", "config/gonogo.yml",
                project.toString()).contains(">GO<"));
        // Adding max-failed-runs: 0 outweighs the pass rate, since the one failed run exceeds a
        // limit of zero, and the page states why.
        Files.writeString(Path.of(config), "min-pass-rate: 50\nmax-failed-runs: 0\n");
        assertTrue(report(page, "--batch-mode", "report", "-t", "gonogo", "--GoNoGo-config", "config/gonogo.yml",
                project.toString()).contains("1 runs failed; at most 0 may fail."));
        // The misspelt key min-pass-rat is rejected with BadConfigurationException rather than
        // ignored.
        Files.writeString(Path.of(config), "min-pass-rat: 50\n");
        assertThrows(BadConfigurationException.class, () -> report(page, "--batch-mode", "report", "-t", "gonogo",
                "--GoNoGo-config", "config/gonogo.yml", project.toString()));
    }

    @Test
    public void anUnsupportedRunsDbVersionStopsTheReportAndLeavesTheDbClosed() throws Exception {
        // A separate copy keeps the altered database away from the shared project; after the first
        // report call the database file exists, or toRealPath below would fail.
        Path other = BehindLicenceCheck.copyProject();
        new ReportMode().go(BehindLicenceCheck.start("--batch-mode", "report", other.toString()));
        // toRealPath gives the canonical path, the same form getCanonicalPath yields for each
        // descriptor below, so the string comparison is exact.
        Path db = other.resolve("products/internal/runs-db.db").toRealPath();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            // Writes a version the mode does not accept into the Metadata table through the SQLite
            // JDBC driver.
            c.createStatement().executeUpdate("UPDATE Metadata SET value = '1.0' WHERE property = 'version'");
        }
        TorrotroException e = assertThrows(TorrotroException.class,
                () -> new ReportMode().go(BehindLicenceCheck.start("--batch-mode", "report", other.toString())));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Runs DB version is different from"));
        // On Linux, /proc/self/fd holds one link per open file descriptor of this process; none
        // may resolve to the database, which shows the connection was closed when the version
        // check failed.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                assertFalse(db.toString().equals(fd.toFile().getCanonicalPath()));
            }
        }
    }
}
