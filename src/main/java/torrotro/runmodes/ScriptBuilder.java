/*
 * Collects a generated script's lines in two lists, header and body, and lines() joins them as
 * headers followed by body, whatever order the calls came in. Both lists keep their insertion
 * order. include appends a file's lines to the body; a relative path resolves against projectPath,
 * and a missing file or read error goes to Main.halt.
 */
package torrotro.runmodes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import torrotro.ExitCode;
import torrotro.Main;

public class ScriptBuilder {

    /**
     * Each prepend adds to the end of this list: prepend("a") then prepend("b") gives a, b, both
     * before every body line.
     */
    private final List<String> headerLines = new ArrayList<>();
    private final List<String> body = new ArrayList<>();
    private String name;
    private final int scriptNumber;
    private final Path projectPath;

    public ScriptBuilder(String name, int scriptNumber, Path projectPath) {
        this.name = name;
        this.scriptNumber = scriptNumber;
        this.projectPath = projectPath;
    }

    public ScriptBuilder append(CharSequence aLine) {
        body.add(aLine.toString());
        return this;
    }

    public ScriptBuilder prepend(CharSequence aLine) {
        headerLines.add(aLine.toString());
        return this;
    }

    public List<String> lines() {
        // Builds a new list on every call, so edits to the result leave the builder unchanged.
        ArrayList<String> retVal = new ArrayList<>(headerLines.size() + body.size());
        retVal.addAll(headerLines);
        retVal.addAll(body);
        return retVal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScriptNumber() {
        return scriptNumber;
    }

    /**
     * A relative path like "lib/x.js" becomes projectPath/lib/x.js; an absolute path is used as
     * given.
     */
    public void include(CharSequence path) {
        Path p = Paths.get(path.toString());
        if (!p.isAbsolute()) {
            p = projectPath.resolve(p);
        }
        // A missing file goes to Main.halt with ModelIntegrity before any read is tried.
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

}
