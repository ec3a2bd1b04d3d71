package torrotro.bprogram;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import torrotro.bprogram.TorrotroBProgramBuilder.BuildStageVisitor;
import torrotro.bprogram.TorrotroBProgramBuilder.PathStage;
import torrotro.bprogram.TorrotroBProgramBuilder.ResourceStage;
import torrotro.bprogram.TorrotroBProgramBuilder.StringStage;

/**
 * Loads the code of build stages into their content cache: classpath resources and files.
 * Stages that already hold content are left alone, so visiting a stage again does nothing.
 * A stage that cannot be loaded gets empty content, and its error is added to the error list.
 */
class ProgramLoader implements BuildStageVisitor {

    /**
     * Errors are appended to the caller's list. Nothing is thrown.
     */
    private final List<String> errors;

    ProgramLoader(List<String> errors) {
        this.errors = errors;
    }

    @Override
    public void visit(StringStage sts) {
        // Every visited stage ends with non-null content, even a string stage that had none.
        if (sts.getContentCache() == null) {
            sts.setContentCache("");
        }
    }

    @Override
    public void visit(ResourceStage rss) {
        // Content already loaded is kept, so each stage is read at most once.
        if (rss.getContentCache() != null) {
            return;
        }
        String content = "";
        // Looked up through the class loader, so the name is relative to the classpath root and
        // has no leading slash.
        try (InputStream in = ProgramLoader.class.getClassLoader().getResourceAsStream(rss.getName())) {
            if (in == null) {
                errors.add("Cannot find resource '" + rss.getName() + "' on the classpath");
            } else {
                // Resources are decoded as UTF-8.
                content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException iox) {
            errors.add("Error reading resource '" + rss.getName() + "': " + iox.getMessage());
        }
        // Set even on failure, so the stage is not retried and later steps see an empty text.
        rss.setContentCache(content);
    }

    @Override
    public void visit(PathStage ps) {
        if (ps.getContentCache() != null) {
            return;
        }
        String content = "";
        try {
            // Decodes UTF-8. Malformed bytes throw an IOException, which ends up in the error
            // list.
            content = Files.readString(ps.path);
        } catch (IOException iox) {
            errors.add("Error reading file '" + ps.path.toAbsolutePath() + "': " + iox.getMessage());
        }
        ps.setContentCache(content);
    }

}
