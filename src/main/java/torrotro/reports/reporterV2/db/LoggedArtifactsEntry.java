/*
 * Holds one logged artifact: its id, the actuation record and single run it belongs to, a title, a
 * MIME type and the path of the file with its contents. The read constructor takes the id from
 * storage, while the write constructor leaves it at 0 until setId assigns one. Neither constructor
 * takes a path, so it is set through setPath afterwards. toJson and toString both expose the same
 * six fields.
 */
package torrotro.reports.reporterV2.db;

import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Bean class used as records entry in adapter
 * Contains:
 * - title
 * - MIME type
 * - path to the file with contents
 */
public class LoggedArtifactsEntry implements DbEntry {
    private int id;
    private int actuationRecordId;
    /**
     * Boxed, so getSingleRunId returns an Integer, but both constructors and the setter take an
     * int, so either constructor always gives it a value.
     */
    private Integer singleRunId;
    private String title;
    private String mimeType;
    /**
     * No constructor sets this, so it stays null until setPath is called. toJson calls normalize
     * on it, so it has to be set before toJson runs.
     */
    private Path path;

    /**
     * Constructor for reading from DB
     * @param id
     * @param actuationRecordId
     * @param singleRunId
     * @param title
     * @param mimeType
     */
    public LoggedArtifactsEntry(int id, int actuationRecordId, int singleRunId, String title, String mimeType) {
        this.id = id;
        this.actuationRecordId = actuationRecordId;
        this.singleRunId = singleRunId;
        this.title = title;
        this.mimeType = mimeType;
    }

    /**
     * Constructor for writing to DB
     * @param actuationRecordId
     * @param singleRunId
     * @param title
     * @param mimeType
     */
    public LoggedArtifactsEntry(int actuationRecordId, int singleRunId, String title, String mimeType) {
        // The id is left at 0 here because the row has no id yet. It is assigned later through
        // setId.
        this.actuationRecordId = actuationRecordId;
        this.singleRunId = singleRunId;
        this.title = title;
        this.mimeType = mimeType;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getActuationRecordId() {
        return actuationRecordId;
    }

    public void setActuationRecordId(int actuationRecordId) {
        this.actuationRecordId = actuationRecordId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Integer getSingleRunId() {
        return singleRunId;
    }

    public void setSingleRunId(int singleRunId) {
        this.singleRunId = singleRunId;
    }

        @Override
    public JSONObject toJson() {
        // The path is normalized before it is put, so a stored path such as out/./logs/../a.png is
        // written as out/a.png.
        return new JSONObject()
                .put("id", getId())
                .put("actuationRecordId", getActuationRecordId())
                .put("singleRunId", getSingleRunId())
                .put("title", getTitle())
                .put("path", getPath().normalize())
                .put("mimeType", getMimeType());
    }

    @Override
    public String toString() {
        // Prints the path as stored, without normalizing it. Any null field appears as the text
        // null through string concatenation.
        return "LoggedArtifactsEntry{" +
                "id=" + id +
                ", actuationRecordId=" + actuationRecordId +
                ", singleRunId=" + singleRunId +
                ", title=" + title +
                ", mimeType=" + mimeType +
                ", path=" + path +
                '}';
    }
}
