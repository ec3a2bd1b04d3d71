/*
 * Checks the create command, which writes a new project at a path. It covers batch mode with
 * default answers, answers read from standard input, an existing empty folder, and a folder
 * already holding a project, which gives BadRequest. The first test then runs sample and
 * gen-scripts on the new project to show the generated files work together.
 */
package torrotro.runmodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.ExitCode;

/** create: the new project's files, which the other commands then use. */
public class CreateModeTest {

    private static Path newProjectPath() throws Exception {
        // The "hello" child does not exist yet. It becomes the project's folder and default name.
        return Files.createTempDirectory("pvg-create").resolve("hello");
    }

    @Test
    public void batchModeMakesAProjectThatSamplesAndGenScripts() throws Exception {
        Path project = newProjectPath();
        assertEquals(0, BehindLicenceCheck.exitCodeOf(() ->
                new CreateMode().go(BehindLicenceCheck.start("--batch-mode", "create", project.toString()))));
        // The files and folders batch mode creates, including the optional .gitignore and
        // config/ai that the interactive test declines.
        for (String file : new String[]{"README.md", ".gitignore", "config/provengo.yml", "config/hooks",
                "config/ai/combi.js", "config/ai/constraints.js", "config/ai/bp-base.js", "spec/js/hello-world.js",
                "meta-spec/ensemble-code.js", "meta-spec/script-writer.js", "meta-spec/book-writer.js", "lib",
                "data/data.js"}) {
            assertTrue(file, Files.exists(project.resolve(file)));
        }

        assertEquals(0, BehindLicenceCheck.exitCodeOf(() ->
                new SampleMode().go(BehindLicenceCheck.start("--batch-mode", "sample", "--size", "2", project.toString()))));
        Path samples = project.resolve("products/run-source/samples.json");
        assertTrue(Files.readString(samples).contains("Greet: World"));

        assertEquals(0, BehindLicenceCheck.exitCodeOf(() -> new GenScriptsMode().go(BehindLicenceCheck.start(
                "--batch-mode", "gen-scripts", "-s", samples.toString(), project.toString()))));
        String script = Files.readString(project.resolve("products/test-scripts/samples/test_1.py"));
        // Only the text up to "Greet: " is fixed, so the check is on the prefix.
        assertTrue(script, script.startsWith("# Test 1\nprint(\"Hello\")\nprint(\"Greet: "));
    }

    @Test
    public void answersOnStandardInputNameTheProjectAndLeaveOutFiles() throws Exception {
        Path project = newProjectPath();
        InputStream stdin = System.in;
        // Without --batch-mode, create reads its answers from System.in. "My demo" becomes the
        // README title, and the two "no" answers leave out .gitignore and config/ai.
        System.setIn(new ByteArrayInputStream("My demo\nn\nno\n".getBytes(StandardCharsets.UTF_8)));
        try {
            new CreateMode().go(BehindLicenceCheck.start("create", project.toString()));
        } finally {
            // Restoring the stream keeps these bytes from reaching later tests.
            System.setIn(stdin);
        }
        assertTrue(Files.readString(project.resolve("README.md")).startsWith("# My demo\n"));
        assertFalse(Files.exists(project.resolve(".gitignore")));
        assertFalse(Files.exists(project.resolve("config/ai")));
        assertTrue(Files.exists(project.resolve("spec/js/hello-world.js")));
    }

    @Test
    public void makesTheProjectInAnExistingEmptyFolderNamedAfterIt() throws Exception {
        // The folder exists and is empty. Its own name becomes the project title.
        Path project = Files.createTempDirectory("pvg-create");
        assertEquals(0, BehindLicenceCheck.exitCodeOf(() ->
                new CreateMode().go(BehindLicenceCheck.start("--batch-mode", "create", project.toString()))));
        assertTrue(Files.readString(project.resolve("README.md")).startsWith("# " + project.getFileName() + "\n"));
        assertTrue(Files.exists(project.resolve("spec/js/hello-world.js")));
    }

    @Test
    public void anExistingFolderIsABadRequest() throws Exception {
        // Unlike the empty folder above, the copy already holds a project's files, and create
        // refuses it with BadRequest.
        Path project = BehindLicenceCheck.copyProject();
        assertEquals(ExitCode.BadRequest.getValue(), BehindLicenceCheck.exitCodeOf(() ->
                new CreateMode().go(BehindLicenceCheck.start("--batch-mode", "create", project.toString()))));
    }
}
