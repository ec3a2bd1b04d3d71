/*
 * Runs the gen-js mode on copies of the example project and checks the combined JavaScript it
 * writes. The base library's resource block must come before the model file, and output may go to
 * the default path, a given file or a project folder. Adding story or state-machine files must
 * pull in the matching library blocks. Each call goes through genJs, which builds the b-program
 * from the project's current files, so a file written before a call is seen by that call.
 */
package torrotro.runmodes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.Main;
import torrotro.configs.RunOptions;

/** gen-js: the combined source of the b-program, with the DSLs its files' names call for. */
public class GenJsModeTest {

    /**
     * Parses the command line once and passes the same RunOptions to Main.setupBProgram and to go,
     * so the program that is built and the output settings come from one set of arguments.
     */
    private static void genJs(String... args) throws Exception {
        RunOptions options = BehindLicenceCheck.start(args);
        new GenJsMode(Main.setupBProgram(options)).go(options);
    }

    @Test
    public void writesBaseLibraryBeforeTheModel() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        genJs("--batch-mode", "gen-js", project.toString());
        String source = Files.readString(project.resolve("products/test-scripts/generated-source.js"));
        // Markers are searched as plain text; indexOf gives -1 when a marker is absent, which the
        // next assertion rejects before any order is compared.
        int base = source.indexOf("// resource: dsls/bp-base.js START");
        assertTrue(base >= 0);
        assertTrue(source.indexOf("// File: " + project.resolve("spec/js/model.js")) > base);
        assertTrue(source.contains("bthread(\"audit\""));

        // When -o names an existing folder, the file keeps its default name generated-source.js
        // inside that folder.
        genJs("--batch-mode", "gen-js", "-o", "spec", project.toString()); // a folder of the project
        assertTrue(Files.isRegularFile(project.resolve("spec/generated-source.js")));
    }

    @Test
    public void storyAndStateMachineFilesLoadTheirDsls() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        Path out = project.resolve("all.js");
        genJs("--batch-mode", "gen-js", "-o", out.toString(), project.toString());
        // The first output holds no storylines block, so its presence later can only come from the
        // files written next.
        assertFalse(Files.readString(out).contains("dsls/storylines.js"));
        Files.writeString(project.resolve("spec/js/shop.story.js"), "story('buyer', function (s) { action(s, 'pay'); });\n");
        Files.writeString(project.resolve("spec/js/stateMachines.js"), "stateMachine('door', {closed: ['open'], open: []});\n");
        genJs("--batch-mode", "gen-js", "-o", out.toString(), project.toString());
        String source = Files.readString(out);
        assertTrue(source.contains("// resource: dsls/storylines.js START"));
        assertTrue(source.contains("// resource: libs/stateMachines.js START"));
    }
}
