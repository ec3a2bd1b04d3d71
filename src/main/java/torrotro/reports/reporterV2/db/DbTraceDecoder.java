package torrotro.reports.reporterV2.db;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

import torrotro.TorrotroException;
import torrotro.runsourceio.JsonTraceCodecUtils;

/**
 * Turns a run's trace, as stored in the runs database, back into the events of the run.
 */
public class DbTraceDecoder {

    private DbTraceDecoder() {
    }

    /**
     * @param entries the run's event selections, in the order they were selected.
     * @param scope   the scope the event data is decoded in.
     * @return the events, in the same order.
     * @throws TorrotroException if a stored event cannot be decoded.
     */
    public static List<BEvent> convertToEvents(List<EventSelectionEntry> entries, Scriptable scope) throws TorrotroException {
        // Events are added in entry order, so the result follows the selection order.
        List<BEvent> events = new ArrayList<>(entries.size());
        for (EventSelectionEntry entry : entries) {
            try {
                // getbEvent holds the whole event's JSON. The scope is needed to decode its data.
                events.add(JsonTraceCodecUtils.jsonToEvent(new JSONObject(entry.getbEvent()), scope));
            } catch (JSONException | IOException | ClassNotFoundException ex) {
                throw new TorrotroException(String.format("Cannot decode stored event %d (%s): %s",
                        entry.getId(), entry.getEventName(), ex.getMessage()), ex);
            }
        }
        return events;
    }
}
