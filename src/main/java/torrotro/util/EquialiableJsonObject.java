package torrotro.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * A JSON object that equals another by its content, so that runs can be kept in sets.
 * Numbers compare by value: 2.0 equals 2, as a number written as 2.0 is read back as 2.
 */
public class EquialiableJsonObject extends JSONObject {

    /**
     * Computed once here, so values put after construction do not change equals or hashCode.
     */
    private final Object canonical;

    public EquialiableJsonObject(JSONObject source) {
        // getNames gives null for an object with no keys, hence the empty array.
        super(source, JSONObject.getNames(source) == null ? new String[0] : JSONObject.getNames(source));
        canonical = canonical(toMap());
    }

    private static Object canonical(Object value) {
        if (value instanceof Map) {
            // A TreeMap, so key order does not affect equality.
            Map<String, Object> sorted = new TreeMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> sorted.put(String.valueOf(k), canonical(v)));
            return sorted;
        } else if (value instanceof List) {
            return ((List<?>) value).stream().map(EquialiableJsonObject::canonical).collect(Collectors.toList());
        } else if (value instanceof Number) {
            // BigDecimal.equals compares scale, so trailing zeros are stripped: 2, 2.0 and 2.00
            // all become 2.
            return new BigDecimal(value.toString()).stripTrailingZeros();
        }
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EquialiableJsonObject && canonical.equals(((EquialiableJsonObject) other).canonical);
    }

    @Override
    public int hashCode() {
        return canonical.hashCode();
    }
}
