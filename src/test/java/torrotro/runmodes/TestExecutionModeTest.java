/*
 * Runs the run mode on copies of the example project whose model.js each test writes, with REST
 * events calling a local HTTP server. Results are read back from the runs database with
 * BehindLicenceCheck.query: actuation records, logged artifacts, event selections, suite and
 * single runs, and script records. The tests cover random runs, runs from a file and from a stored
 * run's log, dry runs, failed and erroneous actuations with an after-failure script, b-thread
 * errors, the run length limit and a command timeout. The calls counter shows whether REST events
 * really reached the server.
 */
package torrotro.runmodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.ExitCode;
import torrotro.TorrotroException;

/** run: executes tests of the model, actuates their events and stores each run in products/internal/runs-db.db. */
public class TestExecutionModeTest {

    /**
     * Created anew for each test by startServer and stopped by stopServer.
     */
    private HttpServer server;
    /**
     * Counts every request the server answers, found or not; each test instance has its own
     * counter.
     */
    private final AtomicInteger calls = new AtomicInteger();

    /** Answers /greeting with {"greeting": "hello"}, anything else with 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which project reads back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            calls.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/greeting");
            byte[] body = (found ? "{\"greeting\": \"hello\"}" : "no such page").getBytes(StandardCharsets.UTF_8);
            // The Content-Type is JSON even for the 404 text body.
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Path project(String... modelLines) throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each URL in the model lines is replaced by the server's address before model.js is
        // written.
        Files.writeString(project.resolve("spec/js/model.js"), String.join("\n", modelLines).replace("URL", url));
        return project;
    }

    private static int run(Path project, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of("--batch-mode", "run"));
        all.addAll(List.of(args));
        all.add(project.toString());
        // Returns the exit code instead of throwing, so tests compare it with ExitCode values; a
        // TorrotroException can still reach the caller, as the --run-id 9 case shows.
        return BehindLicenceCheck.exitCodeOf(() -> new TestExecutionMode().go(BehindLicenceCheck.start(all.toArray(String[]::new))));
    }

    /**
     * Fills one single-run id into %d and lists actuator and result for each actuation of that
     * run's events, in the order they were recorded.
     */
    private static final String ACTUATIONS = "select a.actuatorName || '|' || a.result from ActuationRecord a "
            + "join EventSelection e on a.eventSelectionId = e.id where e.singleRunId = %d order by a.id";

    @Test
    public void runsRandomlyAndFromARunsFileStoringEachRunAndNothingWhenDry() throws Exception {
        Path project = project(
                "//@provengo summon runtimevalues", "//@provengo summon cli", "//@provengo summon rest", "//@provengo summon control",
                "bthread('greet', function () {",
                "    rtv.store('word', 'hello');",
                "    CLI.run(['cat', 'config/provengo.yml'], [0], 'version: 1');", // runs in the project's folder
                "    REST.call('GET', 'URL/greeting', {validateResponseFunction: function (response, tool) {",
                "        tool.set('greeting', JSON.parse(response.get('body')).greeting);",
                "        return response.get('code') == 200;",
                "    }});",
                "    rtv.assertThat('@{greeting}', '@{word}', function (a, b) { return a == b; });",
                "    Ctrl.marker('greeted @{greeting}');",
                "});");
        // The random run passes and calls the server once, for the greeting.
        assertEquals(0, run(project));
        assertEquals(1, calls.get());
        // Runtime-value stores, CLI and the marker report OK, while REST and the assertion report
        // SUCCESS.
        assertEquals(List.of("RuntimeValueActuator|OK", "CLIActuator|OK", "RESTActuator|SUCCESS",
                "RuntimeValueActuator|SUCCESS", "ControlActuator|OK"), BehindLicenceCheck.query(project, String.format(ACTUATIONS, 1)));
        assertEquals(List.of("Cli Output|text/plain", "Request|application/http", "Response|application/http",
                "Response Body|application/json"), BehindLicenceCheck.query(project, "select title, mimeType from LoggedArtifacts order by id"));

        // bEvent holds each selected event as JSON, so joining them with commas and wrapping them
        // in brackets rebuilds the trace as a runs file.
        String trace = String.join(",", BehindLicenceCheck.query(project, "select bEvent from EventSelection where singleRunId = 1 order by id"));
        Files.createDirectories(project.resolve("products/run-source"));
        // The file holds the same trace twice, so replaying it makes runs 2 and 3 and two more
        // server calls, bringing calls to 3.
        Files.writeString(project.resolve("products/run-source/ensemble.json"), "[[" + trace + "],[" + trace + "]]");
        assertEquals(0, run(project, "-s", "products/run-source/ensemble.json"));
        assertEquals(3, calls.get());
        // Replayed run 3 gives the same actuations, in the same order, as random run 1.
        assertEquals(BehindLicenceCheck.query(project, String.format(ACTUATIONS, 1)), BehindLicenceCheck.query(project, String.format(ACTUATIONS, 3)));

        // --dry actuates and stores nothing: calls stays at 3, and the SuiteRun listing below
        // holds only the two earlier suites.
        assertEquals(0, run(project, "--dry"));
        assertEquals(3, calls.get());
        assertEquals(List.of("1|:random|SUCCESS", "2|products/run-source/ensemble.json|SUCCESS",
                "2|products/run-source/ensemble.json|SUCCESS"), BehindLicenceCheck.query(project,
                "select s.id, s.runSource, r.result from SuiteRun s join SingleRun r on r.suiteRunId = s.id order by r.id"));
    }

    @Test
    public void failedAndErroneousActuationsSkipTheRestOfTheirTestAndSetTheExitCode() throws Exception {
        Path project = project("//@provengo summon cli", "//@provengo summon rest", "//@provengo summon control",
                "bthread('idle', function () { Ctrl.marker('idle'); });");
        // Hand-written events: a control marker, a REST GET of a page the server answers with 404,
        // and a CLI echo whose output must match bye.
        String marker = "{\"name\":\"Ctrl.marker(after)\",\"data\":{\"lib\":\"Ctrl\",\"verb\":\"marker\",\"value\":\"after\"}}";
        String missingPage = "{\"name\":\"GET missing\",\"data\":{\"lib\":\"REST\",\"method\":\"GET\",\"url\":\"URL/missing\","
                + "\"header\":{},\"parameters\":{},\"body\":\"\",\"expectedReturnCodes\":[200]}}";
        String wrongOutput = "{\"name\":\"echo hi\",\"class\":\"torrotro.libraries.cli.events.CLIEvent\",\"command\":[\"echo\",\"hi\"],"
                + "\"expectedReturnCodes\":[0],\"expectedReturnRegexp\":\"bye\",\"waitForInMillis\":10000}";
        Path runs = project.resolve("runs.json");
        // Run 1 fails on the 404 and run 2 errs on the output mismatch; in each, the marker after
        // the failing event is skipped.
        Files.writeString(runs, ("[[" + missingPage + "," + marker + "],[" + wrongOutput + "," + marker + "]]")
                .replace("URL", "http://127.0.0.1:" + server.getAddress().getPort()));

        assertEquals(ExitCode.TestExecutionErrorsAndFailures.getValue(),
                run(project, "-s", runs.toString(), "--after-failure", "seq 1 20000"));
        assertEquals(List.of("FAIL", "ERROR"), BehindLicenceCheck.query(project, "select result from SingleRun order by id"));
        assertEquals(List.of("RESTActuator|FAIL", "|SKIP", "CLIActuator|ERROR", "|SKIP"),
                BehindLicenceCheck.query(project, "select coalesce(actuatorName, '') || '|' || result from ActuationRecord order by id"));
        // Each run gets one After Failure script record, with exit code 0.
        assertEquals(List.of("1|After Failure|0", "2|After Failure|0"),
                BehindLicenceCheck.query(project, "select singleRunId, headline, exitCode from ScriptRecord order by id"));
        // Built as each number from 1 to 20000 followed by a newline, the same text seq prints.
        assertEquals(IntStream.rangeClosed(1, 20000).mapToObj(i -> i + "\n").collect(Collectors.joining()), // the whole output
                Files.readString(project.resolve("products/internal/artifacts/1/2/script-2.txt")));

        // --run-id 1 picks only the file's first run, which fails alone, so the exit code is
        // TestFailuresFound and one FAIL row is added.
        assertEquals(ExitCode.TestFailuresFound.getValue(), run(project, "-s", runs.toString(), "--run-id", "1"));
        assertEquals(List.of("FAIL", "ERROR", "FAIL"), BehindLicenceCheck.query(project, "select result from SingleRun order by id"));
    }

    @Test
    public void aBThreadErrorIsLoggedWithItsOwnMessage() throws Exception {
        // bp.sync requests the number 5, which is not an event, so the b-thread errs.
        Path project = project("bthread('b', function () { bp.sync({request: 5}); });");
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture the log, and finally restores it even when
        // the assertion fails.
        System.setOut(new PrintStream(log, true));
        try {
            assertEquals(ExitCode.TestExecutionErrors.getValue(), run(project));
        } finally {
            System.setOut(stdout);
        }
        // The captured log must carry the b-thread's own message exactly three times.
        assertEquals(log.toString(), 3, log.toString().lines().filter(l -> l.contains("A non-event object requested")).count());
    }

    /**
     * The timeout ends the test if the run never stops.
     */
    @Test(timeout = 60000)
    public void randomRunOfAnEndlessModelStopsAtTheMaximalLength() throws Exception {
        Path project = project("bthread('tick', function () { while (true) { request(Event('tick')); } });");
        // Caps random runs at six events, while the tick b-thread would request forever.
        Files.writeString(project.resolve("config/provengo.yml"), "version: 1\nsample:\n  max-length: 6\n");
        assertEquals(0, run(project));
        // Without GROUP BY the query returns one row over all selections; 6 with SUCCESS shows the
        // single run stopped at six ticks and still passed.
        assertEquals(List.of("6|SUCCESS"), BehindLicenceCheck.query(project,
                "SELECT count(e.id), r.result FROM SingleRun r JOIN EventSelection e ON e.singleRunId = r.id"));
    }

    @Test
    public void logReplaysAStoredRun() throws Exception {
        // One stored value refers to another through @{word}, and the assertion reads the nested
        // path @{pair.words[0]}, so a replay must resolve both.
        Path project = project("//@provengo summon runtimevalues", "//@provengo summon cli",
                "bthread('check', function () {",
                "    rtv.store('word', 'hello');",
                "    rtv.store('pair', {words: ['@{word}', 'there']});",
                "    CLI.run(['echo', \"it's @{word} world\"], [0], \"^it's hello world$\");",
                "    rtv.assertThat('@{pair.words[0]}', 'hello', function (a, b) { return a == b; });",
                "});");
        assertEquals(0, run(project));
        // -s :log with --run-id 1 replays stored run 1 as run 2, with the same event names and
        // passing actuations.
        assertEquals(0, run(project, "-s", ":log", "--run-id", "1"));
        assertEquals(List.of("SUCCESS", "SUCCESS"), BehindLicenceCheck.query(project, "select result from SingleRun order by id"));
        assertEquals(BehindLicenceCheck.query(project, "select eventName from EventSelection where singleRunId = 1 order by id"),
                BehindLicenceCheck.query(project, "select eventName from EventSelection where singleRunId = 2 order by id"));
        assertEquals(List.of("RuntimeValueActuator|OK", "RuntimeValueActuator|OK", "CLIActuator|OK", "RuntimeValueActuator|SUCCESS"),
                BehindLicenceCheck.query(project, String.format(ACTUATIONS, 2)));

        // Without --run-id, :log has no run to replay and ends with BadRequest; an id that does
        // not exist raises TorrotroException instead.
        assertEquals(ExitCode.BadRequest.getValue(), run(project, "-s", ":log"));
        assertThrows(TorrotroException.class, () -> run(project, "-s", ":log", "--run-id", "9"));
    }

    @Test(timeout = 30000)
    public void aCallWithoutBodyIsSentAndACommandPastItsWaitTimeIsEndedAsAnError() throws Exception {
        // The REST event is written by hand with no body field; the CLI command sleeps 60 seconds
        // but may wait only 500 ms.
        Path project = project("//@provengo summon cli", "//@provengo summon rest",
                "bthread('calls', function () {",
                "    request(Event('GET greeting', {lib: 'REST', method: 'GET', url: 'URL/greeting', header: {}, parameters: {},"
                        + " expectedReturnCodes: [200]}));",
                "    CLI.run(['sleep', '60'], [0], '', 500);",
                "});");
        // The timeout counts as an execution error, not a test failure, and the REST call still
        // reached the server once.
        assertEquals(ExitCode.TestExecutionErrors.getValue(), run(project));
        assertEquals(1, calls.get());
        // SKIP rows are left out; for the successful REST actuation, the problem description holds
        // Actuation:PASS.
        assertEquals(List.of("RESTActuator|SUCCESS|Actuation:PASS", "CLIActuator|ERROR|The command did not end within 500 ms."),
                BehindLicenceCheck.query(project, "select actuatorName || '|' || result || '|' || actuationProblemDescription from ActuationRecord where result <> 'SKIP'"));
    }
}
