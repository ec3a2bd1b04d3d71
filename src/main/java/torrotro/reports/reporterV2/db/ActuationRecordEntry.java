package torrotro.reports.reporterV2.db;

import java.util.List;

import org.json.JSONObject;

import torrotro.reports.ActuationResult;

/**
 * Bean class used as records entry in adapter
 * Contains:
 * - actuator name
 * - result
 * - remarks
 * - actuation problem description
 */
public class ActuationRecordEntry implements DbEntry {
    /**
     * id and eventSelectionId stay 0 when built by the writing constructors. Only the reading
     * constructor or the setters fill them.
     */
    private int id;
    private int eventSelectionId;
    private String actuatorName;
    private ActuationResult.RESULT result;
    private String actuationProblemDescription;
    private String remarks;
    /**
     * No constructor sets artifactsEntries, so it is null until setArtifactsEntries is called.
     * toJson does not include it.
     */
    private List<LoggedArtifactsEntry> artifactsEntries;

    /**
     * Minimalistic constructor used for in-memory reporter's adapter
     * @param actuatorName
     * @param result
     * @param actuationProblemDescription
     */
    public ActuationRecordEntry(String actuatorName, ActuationResult.RESULT result, String actuationProblemDescription) {
        // Delegates with an empty remarks string. On this path, id and eventSelectionId stay 0.
        this(actuatorName, result, "", actuationProblemDescription);
    }

    /**
     * Constructor that allows reusing this bean for:
     * 1. reading from the storage:
     * - id
     * - eventSelectionId
     * - actuatorName
     * - result
     * - remarks
     * - actuationProblemDescription
     * 2. writing to the storage:
     * - actuatorName
     * - result
     * - remarks
     * - actuationProblemDescription
     * @param id
     * @param eventSelectionId
     * @param actuatorName
     * @param result
     * @param remarks
     * @param actuationProblemDescription
     */
    public ActuationRecordEntry(int id, int eventSelectionId, String actuatorName, String result, String remarks,
                                String actuationProblemDescription) {
        this.id = id;
        this.eventSelectionId = eventSelectionId;
        this.actuatorName = actuatorName;
        // The stored text is mapped to the enum here. Unlike the script and run entries, there is
        // no TERMINATED fallback for a null result, so the text goes to getEnum as is.
        this.result = ActuationResult.RESULT.getEnum(result);   //translate to enum value
        this.remarks = remarks;
        this.actuationProblemDescription = actuationProblemDescription;
    }

    /**
     * Constructor used for in-memory reporting adapter and for writing to db.
     * @param actuatorName
     * @param result
     * @param remarks
     * @param actuationProblemDescription
     */
    public ActuationRecordEntry(String actuatorName, ActuationResult.RESULT result, String remarks, String actuationProblemDescription) {
        // Leaves id and eventSelectionId at 0 until the storage assigns them through the setters.
        this.actuatorName = actuatorName;
        this.result = result;
        this.remarks = remarks;
        this.actuationProblemDescription = actuationProblemDescription;
    }

    @Override
    public int getId() {
            return id;
    }

    public void setId(int id) {
            this.id = id;
    }

    public int getEventSelectionId() {
            return eventSelectionId;
    }

    public void setEventSelectionId(int eventSelectionId) {
            this.eventSelectionId = eventSelectionId;
    }

    public String getActuatorName() {
            return actuatorName;
    }

    public void setActuatorName(String actuatorName) {
            this.actuatorName = actuatorName;
    }

    public ActuationResult.RESULT getResult() {
            return result;
    }

    public void setResult(ActuationResult.RESULT result) {
            this.result = result;
    }

    public String getRemarks() {
            return remarks;
    }

    public void setRemarks(String remarks) {
            this.remarks = remarks;
    }

    public String getActuationProblemDescription() {
            return actuationProblemDescription;
    }

    public void setActuationProblemDescription(String actuationProblemDescription) {
            this.actuationProblemDescription = actuationProblemDescription;
    }

    @Override
    public JSONObject toJson() {
        // JSONObject.put with a null value removes the key, so null remarks, description or result
        // are left out of the output. Artifacts are not serialized.
        return new JSONObject()
                .put("id", getId())
                .put("eventSelectionId", getEventSelectionId())
                .put("actuatorName", getActuatorName())
                .put("result", getResult())
                .put("remarks", getRemarks())
                .put("actuationProblemDescription", getActuationProblemDescription());
    }

    public List<LoggedArtifactsEntry> getArtifactsEntries() {
        return artifactsEntries;
    }

    public void setArtifactsEntries(List<LoggedArtifactsEntry> artifactsEntries) {
        this.artifactsEntries = artifactsEntries;
    }
}
