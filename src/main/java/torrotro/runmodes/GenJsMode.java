/*
 * Writes the program's combined source into one UTF-8 JavaScript file, headed by a comment block
 * giving the absolute project path and the current local date-time. The output path is worked out
 * from the test-script location and the options, then checked by RunMode.handleOutputDirectory
 * before anything is written. The program given to the constructor prints its own source into the
 * open writer.
 */
package torrotro.runmodes;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;

public class GenJsMode implements RunMode {
    private static final String DEFAULT_OUTPUT_NAME = "generated-source.js";

    private final TorrotroBProgram bprog;

    public GenJsMode(TorrotroBProgram bprog) {
        this.bprog = bprog;
    }

    @Override
    public void go(RunOptions options) throws TorrotroException {
        Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestScript).resolve(DEFAULT_OUTPUT_NAME);
        Path outFile = options.getDestinationFilePath(defaultOutputPath);
        // This must run before the writer is opened. For the default path it creates any missing
        // parent folders; for any other path it fails unless the parent folder already exists.
        RunMode.handleOutputDirectory(defaultOutputPath, outFile);

        Main.log.swapStage("GenJS");
        Main.log.info("Writing combined source to " + outFile.toAbsolutePath().normalize());
        // Files.newBufferedWriter creates the file or truncates an existing one.
        // Try-with-resources flushes and closes the writer even if printSource fails.
        try (var writer = new PrintWriter(Files.newBufferedWriter(outFile, StandardCharsets.UTF_8))) {
            writer.println("/*");
            writer.println("Generated sources from " + options.getProjectPath().toAbsolutePath().normalize());
            writer.println(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()));
            writer.println("*/");

            bprog.printSource(writer);
            Main.log.info("Done");
        } catch (IOException ex) {
            // Only the IOException's message is carried into the TorrotroException; the exception
            // itself is not attached as a cause.
            throw new TorrotroException("Error creating program source: " + ex.getMessage());
        }
    }

}
