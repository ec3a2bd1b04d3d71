/*
 * Defines the contract that run modes implement, a single go call driven by the run options, plus
 * two shared helpers. One helper prepares the folder for an output file. The other locates a
 * run-source file and, when the default one is missing, runs the ensemble mode to produce it.
 */
package torrotro.runmodes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;

public interface RunMode {

    /**
     * Run the mode according to the options passed.
     *
     * @param options run options definitions.
     * @throws TorrotroException
     */
    void go(RunOptions options) throws TorrotroException;

    /**
     * Default destinations get their parent folders created, while a user-chosen destination must
     * already sit in an existing folder. Both paths are compared absolute and normalized, so
     * "a/../out.js" matches "out.js".
     */
    static void handleOutputDirectory(Path defaultOutputPath, Path outFile) throws TorrotroException {
        if (defaultOutputPath.toAbsolutePath().normalize().equals(outFile.toAbsolutePath().normalize())) {
            // destination is the default one: make sure its parent directories exist.
            try {
                Files.createDirectories(outFile.getParent());
            } catch (IOException e) {
                throw new TorrotroException("failed to create directories: " + outFile.getParent(), e);
            }
        } else {
            File parentDir = outFile.toAbsolutePath().getParent().toFile();
            if (!parentDir.exists() || !parentDir.isDirectory()) {
                throw new TorrotroException("directory doesn't exist: " + parentDir);
            }
        }
    }

    /**
     * Only a default source that is missing triggers generation. A user-given path is returned
     * as-is even if it is absent, and the caller must check it.
     */
    public static Path getEnsembleFilePath(RunOptions options, Config.Keys source) throws TorrotroException {
        Path path = options.getRunSourceFilePath(source);
        if (options.isDefaultValue(source) && !Files.exists(path)) {
            // The nested mode runs under its own pushed log stage; popStage afterward restores the
            // caller's stage.
            Main.log.pushStage("-");
            new EnsembleMode().go(options);
            Main.log.popStage();
        }
        return path;
    }
}
