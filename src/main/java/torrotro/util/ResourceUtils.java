package torrotro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

/**
 * Access to the program's classpath resources.
 */
public class ResourceUtils {

    /**
     * @param classpathBase the resource folder of the templates ("" for the root)
     * @return a FreeMarker configuration that loads templates from the classpath, under {@code classpathBase}.
     */
    public static Configuration createFreeMarkerConfiguration(String classpathBase) {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_33);
        // Template names are resolved under classpathBase through this class's loader.
        cfg.setClassLoaderForTemplateLoading(ResourceUtils.class.getClassLoader(), classpathBase);
        cfg.setDefaultEncoding("UTF-8");
        // Template errors go to the caller instead of being printed into the output.
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // Not logged here, since callers that catch the error log it themselves.
        cfg.setLogTemplateExceptions(false);
        return cfg;
    }

    public static String readString(String resource) {
        // The name is relative to the classpath root, with no leading slash.
        try (InputStream in = ResourceUtils.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource gives a null stream, not an exception.
            if (in == null) {
                throw new IllegalArgumentException("Missing resource: " + resource);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read resource " + resource, e);
        }
    }
}
