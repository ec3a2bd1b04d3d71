/*
 * Finds, decrypts and parses the license YAML into a map when constructed, and getLicenses later
 * wraps that map. The source is chosen in order: a license file in the project config location, a
 * path named by the ENV_KEY_LICENSE environment variable, a license entry in a per-user directory
 * under the home folder, and finally a license resource bundled on the classpath. Every source is
 * decrypted with the same Encryption instance before YAML parsing with SafeConstructor.
 */
package torrotro.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.exec.OS;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import torrotro.TorrotroException;
import torrotro.configs.RunOptions;

public class LicenseLoader {

    public static final String ENV_KEY_LICENSE = "PVG_LICENSE";
    private static final String LICENSE_BASIC_PATH = "license/license";
    private static final String LICENSE_FILE = "license";

    private final Encryption encryptionKeys = new Encryption();
    private Map<String, Object> licensesYml;

    public LicenseLoader(Path path) throws TorrotroException {
        loadLicense(path);
    }

    public LicenseLoader(RunOptions options) throws TorrotroException {
        this(options.getLocation(RunOptions.ProjectLocation.Config));
    }

    private void loadLicense(Path projectPath) throws TorrotroException {
        Path keyPath = getDefaultPath(projectPath);
        // Each fallback runs only when the earlier lookup returned null.
        if (keyPath == null) {
            keyPath = systemEnviormentPath();
        }
        if (keyPath == null) {
            keyPath = provengoDirectoryPath();
        }
        if (keyPath == null) {
            String encryptedLicense = readBasicLicense();
            String licenses = encryptionKeys.decrypt(encryptedLicense);
            // SafeConstructor limits parsing to standard YAML types rather than arbitrary classes.
            licensesYml = new Yaml(new SafeConstructor(new LoaderOptions())).load(licenses);
        } else {
            String licenses = encryptionKeys.decrypt(keyPath);
            licensesYml = new Yaml(new SafeConstructor(new LoaderOptions())).load(licenses);


        }
    }

    private static Path getDefaultPath(Path projectPath) {
        if (Files.exists(projectPath.resolve(LICENSE_FILE))) {
            return projectPath.resolve(LICENSE_FILE);
        }
        return null;
    }

    private Path systemEnviormentPath() {
        Map<String, String> environmentVariable = getSystemEnvironment();
        // Yields null when the variable is unset or names a path that does not exist.
        Optional<String> optionalPath = environmentVariable.keySet().stream().filter(key -> key.equals(ENV_KEY_LICENSE)).findFirst();
        return optionalPath.map(environmentVariable::get).map(Path::of).filter(Files::exists).orElse(null);
    }

    private Path provengoDirectoryPath() {
        String userHome = System.getProperty("user.home");
        Path provengoDir;
        try {
            Path userHomePath = Path.of(userHome);
            // The Windows folder has no leading dot, while other systems use a dot-prefixed one.
            if (OS.isFamilyWindows()) {
                provengoDir = userHomePath.resolve("provengo").resolve("license");
            } else {
                provengoDir = userHomePath.resolve(".provengo").resolve("license");
            }
            return Files.exists(provengoDir) ? provengoDir : null;
        } catch (Exception e) {
            return null;
        }
    }


    private static String readBasicLicense() throws TorrotroException {
        String content;
        try (InputStream stream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(LICENSE_BASIC_PATH)) {
            byte[] keyBytes;
            keyBytes = stream.readAllBytes();
            content = new String(keyBytes);
        } catch (IOException | NullPointerException e) {
            throw new TorrotroException("corrupted basic license. please contact support@vendor.example.");
        }
        return content;
    }


    public License getLicenses() throws TorrotroException {
        // Builds a fresh License on every call from the map parsed at construction.
        return new License(licensesYml);
    }

    /**
     * Overridable so a subclass can supply a different environment map.
     */
    protected Map<String, String> getSystemEnvironment() {
        return System.getenv();
    }

}
