/*
 * Tests the selenium library end to end. Each test writes a JavaScript model whose SeleniumSession
 * drives a local page, then runs the run command with System.exit trapped. It checks the exit code
 * and the rows that the run left in the project's runs database. Before each test, an in-process
 * HTTP server starts serving the page and a chromedriver process starts on a free port; after each
 * test, both are stopped. run and runSteps build the model from snippets of session calls, and
 * ACTUATIONS lists each actuated event's first word with its result, in run order.
 */
package torrotro.libraries.selenium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.ExitCode;
import torrotro.configs.RunOptions;
import torrotro.runmodes.TestExecutionMode;

/**
 * run with //@provengo summon selenium: the model's session writes, clicks, asserts and takes a screenshot of a
 * page served here on 127.0.0.1, through a WebDriver that the test starts (`chromedriver --url-base=/wd/hub`, from
 * Debian's chromium-driver) on a free port and names with --selenium-server.
 */
public class SeleniumRunTest {

    private HttpServer server;
    private Process chromedriver;
    /**
     * Passed as --selenium-server; it ends in /wd/hub because chromedriver is started with that
     * --url-base.
     */
    private String seleniumServer;

    /** Serves src/test/resources/selenium/page.html: a text field, a button, a result text, a read-only field and a
     * text with click and context-menu handlers; starts chromedriver. */
    @Before
    public void startServers() throws Exception {
        byte[] page = Files.readAllBytes(Paths.get("src/test/resources/selenium/page.html"));
        // Port 0 lets the system choose a free port, which is read back through
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is answered with the same page.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The page's length is known in advance, so it is sent as a fixed content length.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();

        int port;
        // Binding a socket to port 0 and closing it again yields a free port number to give to
        // chromedriver.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        chromedriver = new ProcessBuilder("chromedriver", "--port=" + port, "--url-base=/wd/hub")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        seleniumServer = "http://127.0.0.1:" + port + "/wd/hub";
        // Polls up to 100 times, 100 ms apart (about 10 s), until chromedriver accepts a
        // connection; if it never does, setup ends without an error.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopServers() throws Exception {
        server.stop(0);
        // Waiting for the process to end means each chromedriver is gone before the next test
        // starts another.
        chromedriver.destroy();
        chromedriver.waitFor();
    }

    /**
     * Set inside runSteps, so that a test can look up the run's locations afterwards.
     */
    private RunOptions options;

    /** Runs the model, which writes the given name and expects the given result text (under the modifiers), and returns the exit code. */
    private int run(Path project, String name, String expected, String... modifiers) throws Exception {
        // Writes the name into the field, clicks the greet button, checks the result text with the
        // modifiers written as a JSON array (for example [] when none are given), and then takes a
        // screenshot. The name and the expected text are placed inside single quotes as given.
        return runSteps(project, "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html",
                "s.writeText(\"//input[@id='name']\", '" + name + "');",
                "s.click('css::#greet');",
                "s.assertText(\"//p[@id='result']\", '" + expected + "', " + new JSONArray(modifiers) + ");",
                "s.takeScreenshot();");
    }

    /** Runs a model whose session starts at the URL, takes the steps and closes; returns the exit code. */
    private int runSteps(Path project, String url, String... steps) throws Exception {
        // After this, spec holds only the generated model.js.
        FileUtils.deleteDirectory(project.resolve("spec").toFile());
        Files.createDirectories(project.resolve("spec/js"));
        // The first line summons the selenium library; all the steps run in a single bthread,
        // which opens the session at url first and closes it last.
        Files.writeString(project.resolve("spec/js/model.js"), String.join("\n",
                "//@provengo summon selenium",
                "bthread('greet', function () {",
                "    const s = new SeleniumSession('user');",
                "    s.startSession('" + url + "');",
                "    " + String.join("\n    ", steps),
                "    s.closeSession();",
                "});", ""));
        // Returns the code that main's halt passed to System.exit, or 0 if the run returned
        // normally.
        return BehindLicenceCheck.exitCodeOf(() -> {
            options = BehindLicenceCheck.start("--batch-mode", "run", "--selenium-server", seleniumServer, project.toString());
            new TestExecutionMode().go(options);
        });
    }

    /**
     * Gives the text before the first space of each event name, for example StartSession, with its
     * actuation result, ordered by selection id so the rows follow the run.
     */
    private static final String ACTUATIONS = "SELECT substr(e.eventName, 1, instr(e.eventName, ' ') - 1), a.result"
            + " FROM EventSelection e JOIN ActuationRecord a ON a.eventSelectionId = e.id ORDER BY e.id";

    @Test
    public void drivesThePageAndStoresTheScreenshot() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        // A passing run exits with 0 and leaves one SingleRun row with SUCCESS.
        assertEquals(0, run(project, "Ada", "Hello Ada"));
        assertEquals(List.of("SUCCESS"), BehindLicenceCheck.query(project, "SELECT result FROM SingleRun"));
        assertEquals(List.of("StartSession|OK", "WriteText|OK", "Click|OK", "AssertText|SUCCESS",
                "TakeScreenshot|OK", "CloseSession|OK"), BehindLicenceCheck.query(project, ACTUATIONS));

        // The screenshot is logged as one artifact, titled with the session's name, user.
        List<String> shot = BehindLicenceCheck.query(project, "SELECT id, mimeType FROM LoggedArtifacts WHERE title = 'Session user'");
        assertEquals(1, shot.size());
        assertEquals("image/png", shot.get(0).split("\\|")[1]);
        // The file is named by the artifact id with .png and lies under 1/1 in the Artifacts
        // location; its first four bytes must be the PNG signature.
        Path png = options.getLocation(RunOptions.ProjectLocation.Artifacts)
                .resolve("1/1/" + shot.get(0).split("\\|")[0] + ".png");
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png), 4));
    }

    @Test
    public void aFailedTextAssertionFailsTheRun() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        // A failed text assertion gives TestFailuresFound, and the session's later actuations are
        // recorded as SKIP.
        assertEquals(ExitCode.TestFailuresFound.getValue(), run(project, "Ada", "Hello Bob"));
        assertEquals(List.of("FAIL"), BehindLicenceCheck.query(project, "SELECT result FROM SingleRun"));
        assertEquals(List.of("StartSession|OK", "WriteText|OK", "Click|OK", "AssertText|FAIL",
                "TakeScreenshot|SKIP", "CloseSession|SKIP"), BehindLicenceCheck.query(project, ACTUATIONS));
        // The FAIL row keeps both the expected and the actual text.
        assertEquals(List.of("Expected: 'Hello Bob', Actual:'Hello Ada'"), BehindLicenceCheck.query(project,
                "SELECT actuationProblemDescription FROM ActuationRecord WHERE result = 'FAIL'"));
    }

    @Test
    public void readOnlyFieldsContextClicksBareScrollsAndMissingSelectors() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        // Checks a read-only field, context-clicks the menu text, expects that text to read "Menu
        // menu", requests a Scroll event directly rather than through the session, and ends with a
        // Shift+Tab given an empty selector list.
        assertEquals(ExitCode.TestExecutionErrors.getValue(), runSteps(project,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html",
                "s.assertNotEditable(\"//input[@id='fixed']\");",
                "s.contextClick('css::#menu');",
                "s.assertText('css::#menu', 'Menu menu');",
                "request(new SeleniumEvents.Scroll('user', SeleniumEvents.Scroll.Type.TOP));",
                "s.pressShiftTabKey([]);"));
        // assertNotEditable is recorded as VerifyNotEditable. The empty selector list makes
        // PressShiftTabKey an ERROR, which gives TestExecutionErrors and skips CloseSession.
        assertEquals(List.of("StartSession|OK", "VerifyNotEditable|SUCCESS", "ContextClick|OK", "AssertText|SUCCESS",
                "Scroll|OK", "PressShiftTabKey|ERROR", "CloseSession|SKIP"), BehindLicenceCheck.query(project, ACTUATIONS));
        // The error's description must begin with "No selectors given".
        assertTrue(BehindLicenceCheck.query(project, "SELECT actuationProblemDescription FROM ActuationRecord"
                + " WHERE result = 'ERROR'").get(0).startsWith("No selectors given"));
    }

    @Test
    public void aStartSessionThatLoadsNoUrlFailsAndQuitsItsBrowser() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        // The URL has no scheme, so StartSession ends in ERROR, and no child process of
        // chromedriver may remain, meaning the browser has been quit.
        assertEquals(ExitCode.TestExecutionErrors.getValue(), runSteps(project, "127.0.0.1/page.html"));
        assertEquals(List.of("StartSession|ERROR", "CloseSession|SKIP"), BehindLicenceCheck.query(project, ACTUATIONS));
        assertEquals(0, chromedriver.descendants().count());
    }

    @Test
    public void ignoringWhiteSpaceKeepsThePunctuation() throws Exception {
        // The page's "Hello A. Lovelace" matches "HelloA.Lovelace" only if the spaces are dropped
        // and the dot is kept.
        assertEquals(0, run(BehindLicenceCheck.copyProject(), "A. Lovelace", "HelloA.Lovelace", "IgnoreWhiteSpace"));
    }
}
