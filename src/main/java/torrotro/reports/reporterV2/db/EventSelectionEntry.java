package torrotro.reports.reporterV2.db;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean class used as records entry in adapter
 * Contains:
 * - event name
 * - event data (JSON text)
 * - the whole event, as JSON text that decodes back into a BEvent
 * - the actuations performed for the event
 */
public class EventSelectionEntry implements DbEntry {
    /**
     * id and singleRunId stay 0 for entries built for writing. Only the reading constructor sets
     * them.
     */
    private int id;
    private int singleRunId;
    private final String eventName;
    private final String eventData;
    private final String bEvent;
    /**
     * null until setActuations is called.
     */
    private List<ActuationRecordEntry> actuations;

    /**
     * Constructor used for writing to db.
     * @param eventName
     * @param eventData
     * @param bEvent
     */
    public EventSelectionEntry(String eventName, String eventData, String bEvent) {
        this.eventName = eventName;
        this.eventData = eventData;
        this.bEvent = bEvent;
    }

    /**
     * Constructor used for reading from the storage.
     * @param id
     * @param singleRunId
     * @param eventName
     * @param eventData
     * @param bEvent
     */
    public EventSelectionEntry(int id, int singleRunId, String eventName, String eventData, String bEvent) {
        // Chains to the writing constructor, so the event fields are set in one place.
        this(eventName, eventData, bEvent);
        this.id = id;
        this.singleRunId = singleRunId;
    }

    @Override
    public int getId() {
        return id;
    }

    public int getSingleRunId() {
        return singleRunId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventData() {
        return eventData;
    }

    public String getbEvent() {
        return bEvent;
    }

    public List<ActuationRecordEntry> getActuations() {
        return actuations;
    }

    /**
     * The list is kept as passed, not copied.
     */
    public void setActuations(List<ActuationRecordEntry> actuations) {
        this.actuations = actuations;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject()
                .put("id", getId())
                .put("singleRunId", getSingleRunId())
                .put("eventName", getEventName())
                .put("eventData", getEventData())
                .put("bEvent", getbEvent());
        // With null actuations the key is left out, while an empty list gives an empty array.
        if (getActuations() != null) {
            json.put("actuations", new JSONArray(getActuations().stream().map(ActuationRecordEntry::toJson).toArray()));
        }
        return json;
    }
}
