/*
 * Tests how RunOptions builds a run's configuration from the project's config/provengo.yml, its
 * profiles and the command line, and how main refuses a licence file placed in the project. Each
 * test copies the example project to a new temporary folder and writes its own configuration, so
 * no test sees another's files. Bad configurations must raise BadConfigurationException, and the
 * tests check its problem text and file path.
 */
package torrotro.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config.Keys;

/** The configuration rules every command rests on, and the licence check that follows them in main. */
public class RunOptionsTest {

    /**
     * Returns a new copy of the example project whose provengo.yml holds exactly the given YAML.
     */
    private static Path projectWithConfig(String yaml) throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        Files.writeString(project.resolve("config/provengo.yml"), yaml);
        return project;
    }

    /**
     * Sets sample.size and gen-scripts.suffix at the top level, max-length in profile base, and
     * not-growing-threshold and ensemble.size in profile dev, whose parent is base.
     */
    private static final String PROFILES = String.join("\n",
            "version: 1",
            "sample:",
            "  size: 5",
            "gen-scripts:",
            "  suffix: py",
            "profiles:",
            "  base:",
            "    sample:",
            "      max-length: 7",
            "  dev:",
            "    parent: base",
            "    sample:",
            "      not-growing-threshold: 8",
            "    ensemble:",
            "      size: 3",
            "");

    @Test
    public void profileTakesValuesFromItsParentAndCommandLineWins() throws Exception {
        Path project = projectWithConfig(PROFILES);
        // -p selects the dev profile, and each -c sets one key; the URL value holds a second '=',
        // which must stay part of the value.
        RunOptions options = new RunOptions(new String[]{
                "-p", "dev", "-c", "gen-scripts.suffix=js", "-c", "ensemble.size=4", "-c", "selenium.server=http://h/wd?a=b",
                "sample", project.toString()});
        assertEquals(RunModeOption.Sample, options.get(Keys.COMMAND, RunModeOption.class));
        // The three sizes each come from a different level: 5 from the top level, 7 from base
        // through dev's parent, and 8 from dev itself.
        assertEquals(5, (int) options.get(Keys.SAMPLE_SIZE, Integer.class));
        assertEquals(7, (int) options.get(Keys.MAX_LENGTH, Integer.class));
        assertEquals(8, (int) options.get(Keys.NOT_GROWING_THRESHOLD, Integer.class));
        assertEquals("http://h/wd?a=b", options.get(Keys.SELENIUM_SERVER, String.class));
        // The command line beats the profile: ensemble.size=4 replaces dev's 3 and is read as
        // SUITE_SIZE, and suffix js replaces the top-level py.
        assertEquals(4, (int) options.get(Keys.SUITE_SIZE, Integer.class));
        assertEquals("js", options.get(Keys.GEN_SCRIPTS_SUFFIX, String.class));
        // The project path is stored in absolute, normalized form.
        assertEquals(project.toAbsolutePath().normalize(), options.getProjectPath());
    }

    @Test
    public void withoutProfileDefaultsAndCommandFormatStand() throws Exception {
        Path project = projectWithConfig(PROFILES);
        RunOptions options = new RunOptions(new String[]{"analyze", project.toString()});
        // Without -p the profiles are not applied: max-length is 500 rather than base's 7, and
        // ensemble.size keeps its default.
        assertEquals(500, (int) options.get(Keys.MAX_LENGTH, Integer.class));
        assertTrue(options.isDefaultValue(Keys.SUITE_SIZE));
        // With no -f given, json is the first output format.
        assertEquals("json", options.getOutputFormats().iterator().next());
    }

    @Test
    public void cyclicParentsAreRefused() throws Exception {
        // Profiles a and b each name the other as parent.
        Path project = projectWithConfig(String.join("\n", "version: 1", "profiles:",
                "  a:", "    parent: b", "  b:", "    parent: a", ""));
        BadConfigurationException bce = assertThrows(BadConfigurationException.class,
                () -> new RunOptions(new String[]{"-p", "a", "sample", project.toString()}));
        // The problem must mention the cycle, and the file is reported by its bare name.
        assertTrue(bce.getProblem(), bce.getProblem().contains("cycle"));
        assertEquals("provengo.yml", bce.getFilePath());
    }

    @Test
    public void configurationWithoutVersionIsRefused() throws Exception {
        // This configuration sets keys but has no version line.
        Path project = projectWithConfig("sample:\n  size: 5\n");
        BadConfigurationException bce = assertThrows(BadConfigurationException.class,
                () -> new RunOptions(new String[]{"sample", project.toString()}));
        assertTrue(bce.getProblem().contains("version"));
    }

    @Test
    public void configurationOfCommentsOnlyIsEmptyAndAnUnreadableOneIsRefused() throws Exception {
        Path project = projectWithConfig("# nothing set yet\n");
        // A file holding only a comment counts as empty, so the defaults apply.
        assertEquals(500, (int) new RunOptions(new String[]{"sample", project.toString()}).get(Keys.MAX_LENGTH, Integer.class));
        // The file's last byte is not valid UTF-8 on its own, so the file cannot be read and must
        // be refused with the file named.
        Files.write(project.resolve("config/provengo.yml"), new byte[]{'v', 'e', 'r', 's', 'i', 'o', 'n', ':', ' ', (byte) 0xE9});
        BadConfigurationException bce = assertThrows(BadConfigurationException.class,
                () -> new RunOptions(new String[]{"sample", project.toString()}));
        assertEquals("provengo.yml", bce.getFilePath());
    }

    @Test
    public void licenceInProjectIsRefused() throws Exception {
        // Runs main itself in batch mode after writing a file named license into config.
        Path project = BehindLicenceCheck.copyProject();
        Files.writeString(project.resolve("config/license"), "not a licence");
        TorrotroException ex = assertThrows(TorrotroException.class,
                () -> Main.main(new String[]{"--batch-mode", "sample", project.toString()}));
        // The message must mention the licence and give the full path of the file that was
        // refused.
        assertTrue(ex.getMessage(), ex.getMessage().contains("licence"));
        assertTrue(ex.getMessage().contains(project.resolve("config/license").toString()));
    }
}
