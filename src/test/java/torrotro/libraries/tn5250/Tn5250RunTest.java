package torrotro.libraries.tn5250;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tn5250bridge.Tn5250BridgeStandIn;
import torrotro.BehindLicenceCheck;
import torrotro.ExitCode;
import torrotro.runmodes.TestExecutionMode;

/** run with tn5250: a model signs on through the terminal bridge (its stand-in on 127.0.0.1) and asserts the screens. */
public class Tn5250RunTest {

    /**
     * The bridge's screen script. A "screen" line opens a screen, and lines starting with "|" are
     * its text. The "on" line ties [enter], QUSER and secret to the menu screen; the test that
     * types "wrong" expects to stay on Sign On.
     */
    private static final String SCREENS = String.join("\n", "screen signon", "|Sign On", "|User     ________",
            "|Password ________", "on [enter] menu QUSER secret", "screen menu", "|Main Menu");

    private Tn5250BridgeStandIn bridge;

    @Before
    public void startBridge() throws Exception {
        bridge = Tn5250BridgeStandIn.start(0, SCREENS);
    }

    @After
    public void stopBridge() {
        // Stopping after every test means the next @Before starts a new bridge, which again shows
        // the sign-on screen.
        bridge.stop();
    }

    /** Runs a model that types the user and the password, asserts the user field, sends [enter] and asserts the menu. */
    private int signOn(Path project, String password, String... args) throws Exception {
        // deleteDirectory returns quietly when the folder is already gone, so a second signOn on
        // the same project works.
        FileUtils.deleteDirectory(project.resolve("spec/combies").toFile()); // the model alone
        // The password is spliced unescaped into a single-quoted JavaScript literal, so it must
        // not contain a quote. Four actuations follow: respond, assertFieldText, respond and
        // assertScreenText.
        Files.writeString(project.resolve("spec/js/model.js"), String.join("\n", "//@provengo summon tn5250",
                "const t = new TN5250Session('main');",
                "bthread('sign on', function () {",
                "    t.respond([{location: 'text/1', op: 'Contains', operand: 'Sign On', sendKeys: 'QUSER[tab]" + password
                        + "', isRequired: true}]);",
                "    t.assertFieldText(1, 'QUSER');",
                "    t.respond([{sendKeys: '[enter]'}]);",
                "    t.assertScreenText('Main Menu', ['Contains']);",
                "});"));
        // The command's flags come first, then the caller's extra arguments, and the project path
        // always comes last.
        List<String> all = new ArrayList<>(List.of("--batch-mode", "run", "--tn5250", "http://127.0.0.1:" + bridge.getPort() + "/"));
        all.addAll(List.of(args));
        all.add(project.toString());
        return BehindLicenceCheck.exitCodeOf(() -> new TestExecutionMode().go(BehindLicenceCheck.start(all.toArray(String[]::new))));
    }

    @Test
    public void signsOnAndAssertsTheMenuAlsoWhenReplayedFromTheLog() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        assertEquals(0, signOn(project, "secret"));
        // The second run replays run 1 from the log, with ":log" as the source and "--run-id 1",
        // and it must pass as well.
        assertEquals(0, signOn(project, "secret", "-s", ":log", "--run-id", "1"));
        assertEquals(List.of("SUCCESS", "SUCCESS"), BehindLicenceCheck.query(project, "select result from SingleRun order by id"));
        // Four actuations per run times two runs gives the eight OK rows.
        assertEquals(List.of("OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK"),
                BehindLicenceCheck.query(project, "select result from ActuationRecord where actuatorName = 'Tn5250Actuator' order by id"));
    }

    @Test
    public void aFailedScreenAssertionFailsTheTest() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        // With "wrong" the screen stays on Sign On. The final assertScreenText fails, and
        // exitCodeOf maps that to TestFailuresFound.
        assertEquals(ExitCode.TestFailuresFound.getValue(), signOn(project, "wrong"));
        assertEquals(List.of("FAIL"), BehindLicenceCheck.query(project, "select result from SingleRun"));
        assertEquals(List.of("OK", "OK", "OK", "FAIL"), BehindLicenceCheck.query(project, "select result from ActuationRecord order by id"));
        // Doubled quotes escape quotes inside the SQL literal. LIKE gives 1 on a match, and %
        // stands for the rest of the actual screen text.
        assertEquals(List.of("1"), BehindLicenceCheck.query(project, "select actuationProblemDescription like "
                + "'Expected: ''Main Menu'', Actual:''Sign On%' from ActuationRecord where result = 'FAIL'"));
    }

    @Test
    public void respondsOfTwoSessionsAreTwoEventsAndModifiersKeepTheTexts() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        FileUtils.deleteDirectory(project.resolve("spec/combies").toFile());
        // The 'b first' bthread waits for b's respond while blocking a's, so b's respond comes
        // first. Both responds have the same argument, yet they are separate events.
        Files.writeString(project.resolve("spec/js/model.js"), String.join("\n", "//@provengo summon tn5250",
                "const a = new TN5250Session('a'), b = new TN5250Session('b'), user = [{sendKeys: 'Q.USER'}];",
                "bthread('b first', function () { sync({waitFor: b.respondEvent(user), block: a.respondEvent(user)}); });",
                "bthread('check', function () {",
                "    b.respond(user);",
                "    a.respond(user);",
                "    a.assertScreenText('UserQ.USER', ['IgnoreWhiteSpace', 'Contains']);", // the dot stays
                "    a.assertScreenText('SIGN ON!', ['IgnoreCase', 'Contains']);",
                "});"));
        String[] args = {"--batch-mode", "run", "--tn5250", "http://127.0.0.1:" + bridge.getPort() + "/", project.toString()};
        assertEquals(ExitCode.TestFailuresFound.getValue(),
                BehindLicenceCheck.exitCodeOf(() -> new TestExecutionMode().go(BehindLicenceCheck.start(args))));
        assertEquals(List.of("OK", "OK", "OK", "FAIL"), BehindLicenceCheck.query(project, "select result from ActuationRecord order by id"));
        // GLOB, unlike LIKE, matches case-sensitively and uses * for the rest of the text.
        assertEquals(List.of("1"), BehindLicenceCheck.query(project, "select actuationProblemDescription glob "
                + "'Expected: ''SIGN ON!'', Actual:''Sign On*' from ActuationRecord where result = 'FAIL'"));
    }
}
