/*
 * Streams script lines straight into one output file instead of holding them in memory. The
 * constructor opens the file and empties any existing content. append writes each line with a "\n"
 * ending, and include copies a file's lines through append. close must be called to flush and
 * release the writer. scriptNumber is only stored for callers.
 */
package torrotro.runmodes;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import torrotro.ExitCode;
import torrotro.Main;

public class SingleScriptBuilder implements Closeable {

    private final Path output;
    /**
     * Stays 0 until updateScriptNumber is called.
     */
    private int scriptNumber;
    private final BufferedWriter writer;

    public SingleScriptBuilder(Path output) throws IOException {
        // CREATE with TRUNCATE_EXISTING makes a new file or empties an existing one as soon as the
        // builder is made.
        this.writer = Files.newBufferedWriter(output, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        this.output = output;
    }

    public int getScriptNumber() {
        return scriptNumber;
    }

    public void updateScriptNumber(int scriptNumber) {
        this.scriptNumber = scriptNumber;
    }

    public SingleScriptBuilder append(CharSequence aLine) {
        try {
            // A write failure is logged with the line and its exception, and the builder is still
            // returned so chained calls go on.
            this.writer.append(aLine).append("\n");
        } catch (IOException e) {
            Main.log.error("fail to write line: " + aLine);
            Main.log.logError(e);
        }
        return this;
    }

    public void include(CharSequence path) {
        Path p = Paths.get(path.toString());
        if (!p.isAbsolute()) {
            // Relative paths resolve against the project path from the global run options, not a
            // path passed to this builder.
            p = Main.getRunOptions().getProjectPath().resolve(p);
        }
        if (!Files.exists(p)) {
            Main.log.error("Included file not found: " + p);
            Main.halt(ExitCode.ModelIntegrity);
        }

        try {
            Files.readAllLines(p, StandardCharsets.UTF_8).forEach(this::append);
        } catch (IOException ex) {
            Main.log.error("Error readling lines from " + p).logError(ex);
            Main.halt(ExitCode.IOError);
        }
    }

    @Override
    public void close() throws IOException {
        this.writer.close();
    }

}
