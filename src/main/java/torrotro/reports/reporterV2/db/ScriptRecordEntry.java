package torrotro.reports.reporterV2.db;

import java.nio.file.Path;

import org.json.JSONObject;

import torrotro.reports.ActuationResult;

/**
 * Bean class used as records entry in adapter
 * Contains:
 * - headline
 * - script
 * - script exit code
 * - script execution result
 * - script output
 *
 */
public class ScriptRecordEntry implements DbEntry {
    private int id;
    /**
     * Both run ids are nullable. The writing constructor leaves both null, and the reading
     * constructor accepts null for either.
     */
    private Integer singleRunId;
    private Integer suiteRunId;
    private String headline;
    private String script;
    private Integer exitCode;
    private ActuationResult.RESULT result;
    private Path path;
    /**
     * output is set only by the writing constructor or setOutput. The reading constructor leaves
     * it null, and toJson never includes it.
     */
    private byte[] output;

    /**
     * Constructor that allows reusing this bean for:
     * 1. reading from the storage:
     * - id
     * - suiteRunId
     * - singleRunId
     * - headline
     * - script
     * - exitCode
     * - result
     * 2. writing to the storage:
     * - headline
     * - script
     * - exitCode
     * - result
     * - output
     * @param id
     * @param suiteRunId
     * @param singleRunId
     * @param headline
     * @param script
     * @param exitCode
     * @param result
     */
    public ScriptRecordEntry(int id, Integer suiteRunId, Integer singleRunId, String headline, String script, Integer exitCode, String result) {
        this.id = id;
        this.suiteRunId = suiteRunId;
        this.singleRunId = singleRunId;
        this.headline = headline;
        this.script = script;
        this.exitCode = exitCode;
        // A null result text maps to TERMINATED, so result is non-null after construction.
        // setResult can still store null.
        this.result = result != null ? ActuationResult.RESULT.getEnum(result) : ActuationResult.RESULT.TERMINATED;
    }

    /**
     * Constructor used for in-memory reporting adapter and for writing to db.
     * @param headline
     * @param script
     * @param exitCode
     * @param result
     * @param output
     */
    public ScriptRecordEntry(String headline, String script, Integer exitCode, ActuationResult.RESULT result, byte[] output) {
        this.headline = headline;
        this.script = script;
        this.exitCode = exitCode;
        // Uses the same TERMINATED fallback as the reading constructor.
        this.result = result != null ? result : ActuationResult.RESULT.TERMINATED;
        this.output = output;
    }

    @Override
    public int getId() {
            return id;
    }

    public void setId(int id) {
            this.id = id;
    }


    /**
     * Only this overload can clear the id to null. An int argument picks the int overload, and
     * both overloads write the same field.
     */
    public void setSingleRunId(Integer singleRunId) {
        this.singleRunId = singleRunId;
    }

    public Integer getSuiteRunId() {
        return suiteRunId;
    }

    public void setSuiteRunId(Integer suiteRunId) {
        this.suiteRunId = suiteRunId;
    }

    public Integer getSingleRunId() {
        return singleRunId;
    }

    public void setSingleRunId(int singleRunId) {
            this.singleRunId = singleRunId;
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

    public Path getPath() {
            return path;
    }

    public void setPath(Path path) {
            this.path = path;
    }

    public Integer getExitCode() {
            return exitCode;
    }

    public void setExitCode(Integer exitCode) {
            this.exitCode = exitCode;
    }

    public ActuationResult.RESULT getResult() {
            return result;
    }

    public void setResult(ActuationResult.RESULT result) {
            this.result = result;
    }

    public byte[] getOutput() {
        return output;
    }

    public void setOutput(byte[] output) {
        this.output = output;
    }

    @Override
    public JSONObject toJson() {
        // Null suiteRunId, singleRunId or exitCode drop their keys, because put removes a key
        // given null. Result is written as its toString text.
        JSONObject obj = new JSONObject()
                .put("id", getId())
                .put("suiteRunId", getSuiteRunId())
                .put("singleRunId", getSingleRunId())
                .put("headline", getHeadline())
                .put("script", getScript())
                .put("exitCode", getExitCode());
        if (getResult() != null) {
                obj.put("result", getResult().toString());
        }
        if (getPath() != null) {
                // Added only when set, and normalized, so "x/../y" becomes "y".
                obj.put("path", getPath().normalize().toString());
        }
        return obj;
    }
}
