package torrotro;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.bprogram.TorrotroPrioritizedEss;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.watermark.Watermark;

/**
 * Test helper: starts the program the way {@link Main#main} does after it has loaded the licence,
 * so that a test can then run a command's mode exactly as main's switch does.
 */
public class BehindLicenceCheck {

    /** Copies the tests' example project (src/test/resources/project) to a new temporary folder. */
    public static Path copyProject() throws IOException {
        Path dir = Files.createTempDirectory("pvg-project");
        // A relative path, so tests must run with the project's root as the working directory.
        FileUtils.copyDirectory(Paths.get("src/test/resources/project").toFile(), dir.toFile());
        return dir;
    }

    /** Does what main does after loading the licence, up to its switch over the run modes. */
    public static RunOptions start(String... args) throws Exception {
        // Set first, because the log and later steps read Main.options.
        Main.options = new RunOptions(args);
        Main.log = AdaptiveOut.get(Main.options);
        // These fields are private, hence reflection.
        Field verbose = Main.class.getDeclaredField("verbose");
        verbose.setAccessible(true);
        verbose.set(null, Main.options.get(Config.Keys.VERBOSE, boolean.class));
        Field signature = Main.class.getDeclaredField("signature");
        signature.setAccessible(true);
        signature.set(null, new Watermark());
        Field ess = TorrotroPrioritizedEss.class.getDeclaredField("INSTANCE"); // made anew in each start of the program
        ess.setAccessible(true);
        // Cleared so a test does not reuse the previous test's instance.
        ess.set(null, null);
        Main.options.getOptional(Config.Keys.RANDOM_SEED, Integer.class).ifPresent(Main::setRandomSeed);
        // Every command except Create needs the project's folder structure to be verified first.
        if (!Main.options.get(Config.Keys.COMMAND, RunModeOption.class).equals(RunModeOption.Create)) {
            TorrotroBProgramBuilder.verifyDirStructure(Main.options);
        }
        return Main.options;
    }

    /** A step of a test that may end in {@link Main#halt}. */
    public interface Step {
        void run() throws Exception;
    }

    /**
     * A SecurityException, so checkExit may throw it and unwind out of Main#halt.
     */
    private static class Exit extends SecurityException {
        final int code;

        Exit(int code) {
            this.code = code;
        }
    }

    /**
     * Runs the step, trapping System.exit (which {@link Main#halt} calls).
     * @return the exit code the step halted with, or 0 if it returned normally.
     */
    @SuppressWarnings("removal")
    public static int exitCodeOf(Step step) throws Exception {
        // Needs a JVM that still allows a security manager to be installed.
        SecurityManager previous = System.getSecurityManager();
        // Every other permission is granted, so only exits are trapped.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            step.run();
            // A step that exits with code 0 also yields 0, the same as a normal return.
            return 0;
        } catch (Exit exit) {
            return exit.code;
        } finally {
            // Restored even when the step throws something other than Exit.
            System.setSecurityManager(previous);
        }
    }

    /** The rows of a query on the project's runs database, each row's columns joined with '|'. */
    public static List<String> query(Path project, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // The runs database sits at a fixed place inside the project.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + project.resolve("products/internal/runs-db.db"));
             ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                // JDBC columns are numbered from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // SQL NULL shows as "null".
                    cols.add(String.valueOf(rs.getString(i)));
                }
                rows.add(String.join("|", cols));
            }
        }
        return rows;
    }
}
