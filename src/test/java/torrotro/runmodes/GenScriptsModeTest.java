/*
 * Drives the gen-scripts mode with runs.json, a JSON array of runs, each an array of events with a
 * name and data, and reads the .py scripts written under products/test-scripts/runs. By default
 * each run gets its own numbered file; with --single-file there is one file with a heading, all
 * the runs and a closing line. A second call without --overwrite must end with BadRequest, and an
 * output folder that cannot be created must raise TorrotroException.
 */
package torrotro.runmodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.ExitCode;
import torrotro.TorrotroException;

/** gen-scripts: runs written through the model's generateScript, singleFileStart, singleFileEnd (meta-spec/scripts.js). */
public class GenScriptsModeTest {

    private static void genScripts(Path project, String... more) throws Exception {
        // The runs file is named relative to the project, and the project path is added last as
        // the final argument.
        List<String> args = new ArrayList<>(List.of("--batch-mode", "gen-scripts", "-s", "runs.json"));
        args.addAll(List.of(more));
        args.add(project.toString());
        new GenScriptsMode().go(BehindLicenceCheck.start(args.toArray(String[]::new)));
    }

    @Test
    public void writesAScriptPerRunOrOneFileWithStartAndEnd() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        Files.writeString(project.resolve("runs.json"), "[[{\"name\":\"login\",\"data\":null},"
                + "{\"name\":\"logout\",\"data\":null}],[{\"name\":\"audit entry\",\"data\":null}]]");
        Path scripts = project.resolve("products/test-scripts/runs");

        genScripts(project);
        assertEquals(List.of("# test 1", "print(\"login\")", "print(\"logout\")"),
                Files.readAllLines(scripts.resolve("test_1.py")));
        assertEquals(List.of("# test 2", "print(\"audit entry\")"), Files.readAllLines(scripts.resolve("test_2.py")));
        // existing scripts stay unless --overwrite
        assertEquals(ExitCode.BadRequest.getValue(), BehindLicenceCheck.exitCodeOf(() -> genScripts(project)));

        // -x txt sets the extension of the single file, so it is named runs-script.txt; the
        // per-run files left from before do not block this output.
        genScripts(project, "--single-file", "-x", "txt");
        assertEquals(List.of("# all the tests in one file", "# test 1", "print(\"login\")", "print(\"logout\")",
                "# test 2", "print(\"audit entry\")", "print(\"done\")"),
                Files.readAllLines(scripts.resolve("runs-script.txt")));
    }

    @Test
    public void anOutputFolderThatCannotBeMadeIsAnError() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        Files.writeString(project.resolve("runs.json"), "[[{\"name\":\"login\",\"data\":null}]]");
        // a-file is an ordinary file, so no folder a-file/scripts can be created beneath it.
        Files.writeString(project.resolve("a-file"), "");
        // Wrapping exitCodeOf in assertThrows shows that this failure reaches the test as a
        // TorrotroException rather than as an exit code.
        assertThrows(TorrotroException.class, () -> BehindLicenceCheck.exitCodeOf(
                () -> genScripts(project, "-o", project.resolve("a-file/scripts").toString())));
    }
}
