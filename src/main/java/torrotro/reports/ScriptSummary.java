/*
 * Records the outcome of running an external script: a headline, the script text, the raw output
 * bytes and the exit code, next to the ActuationResult held by ExecutionSummary. Every field can
 * be changed through setters.
 */
package torrotro.reports;

import java.util.Arrays;
import java.util.Objects;

/**
 * Stores basic report using an (external) script file execution
 */
public class ScriptSummary extends ExecutionSummary {
    private String headline;
    private String script;
    private byte[] scriptOutput;
    private int exitCode;

    public ScriptSummary(String headline, String script, byte[] scriptOutput, int exitCode, ActuationResult result) {
        super(result);
        this.headline = headline;
        this.script = script;
        this.scriptOutput = scriptOutput;
        this.exitCode = exitCode;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public byte[] getScriptOutput() {
        // Returns the stored array itself, not a copy, so edits by the caller change this summary.
        return scriptOutput;
    }

    public void setScriptOutput(byte[] scriptOutput) {
        this.scriptOutput = scriptOutput;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScriptSummary record = (ScriptSummary) o;
        // Headline, script and result are compared by calling equals on this object's values, so
        // they must be non-null; the output bytes are compared by content with Arrays.equals.
        return getHeadline().equals(record.getHeadline()) && getScript().equals(record.getScript()) && Arrays.equals(getScriptOutput(), record.getScriptOutput()) && getResult().equals(record.getResult()) && getExitCode() == record.getExitCode();
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the output by content, which keeps hashCode consistent with the
        // Arrays.equals check in equals.
        return Objects.hash(getHeadline(), getScript(), Arrays.hashCode(getScriptOutput()), getResult(), getExitCode());
    }
}
