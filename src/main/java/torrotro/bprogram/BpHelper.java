package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Helpers for reading b-program objects from Java.
 */
public class BpHelper {

    private BpHelper() {
    }

    /**
     * Reads the data of an event, when it is an object (such as a JavaScript object).
     * Keys are turned into strings, and so are string-like values (e.g. JavaScript's concatenated strings),
     * so that values compare equal to Java strings.
     *
     * @param event the event whose data is read.
     * @return a copy of the event's data, or empty if the event carries no object data.
     */
    public static Optional<Map<String, Object>> getEventData(BEvent event) {
        // Only map data is read. Any other data, null included, gives empty.
        if (event == null || !(event.getData() instanceof Map)) {
            return Optional.empty();
        }
        // Keeps the source's key order. Keys become strings through String.valueOf, so a null key
        // becomes "null", and a later key with the same text overwrites an earlier one.
        Map<String, Object> data = new LinkedHashMap<>();
        ((Map<?, ?>) event.getData()).forEach((key, value) ->
                data.put(String.valueOf(key), value instanceof CharSequence ? value.toString() : value));
        return Optional.of(data);
    }

}
