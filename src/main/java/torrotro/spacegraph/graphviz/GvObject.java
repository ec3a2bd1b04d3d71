package torrotro.spacegraph.graphviz;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A GraphViz element with its attributes, kept in the order they were first set.
 *
 * @param <T> the concrete type, returned by the setters for chaining.
 */
public abstract class GvObject<T extends GvObject<T>> {

    /**
     * A LinkedHashMap: setting a key again replaces its value but keeps its first position, so the
     * output order is stable.
     */
    protected final Map<String, String> atts = new LinkedHashMap<>();

    /**
     * Sets an attribute; {@code value} is written in dot's own spelling.
     */
    @SuppressWarnings("unchecked")
    public T add(String key, String value) {
        atts.put(key, value);
        // The cast holds as long as each subclass names itself as T, as in GvNode extends
        // GvObject<GvNode>.
        return (T) this;
    }

    /**
     * @param label plain text, or an HTML label when it starts with {@code <}.
     */
    public T label(String label) {
        return add("label", label);
    }

    public T color(String color) {
        return add("color", color);
    }

    public T penwidth(int width) {
        return add("penwidth", Integer.toString(width));
    }

    public T fontColor(String color) {
        return add("fontcolor", color);
    }

    public T fontName(String name) {
        return add("fontname", name);
    }

    public T fontSize(int size) {
        return add("fontsize", Integer.toString(size));
    }

    public T fillColor(String color) {
        return add("fillcolor", color);
    }

    public String getLabel() {
        return atts.get("label");
    }

    public boolean hasAttributes() {
        return !atts.isEmpty();
    }

    /**
     * @return the dot statement of this element, e.g. {@code n1 -> n2 [label="go"];}
     */
    public String toDot() {
        StringBuilder sb = new StringBuilder(dotElementCode());
        if (!atts.isEmpty()) {
            // Example: n1 -> n2 [label="go", color="red"]; with no attributes there are no
            // brackets.
            sb.append(" [").append(atts.entrySet().stream()
                    .map(e -> e.getKey() + "=" + dotValue(e.getKey(), e.getValue()))
                    .collect(Collectors.joining(", "))).append("]");
        }
        return sb.append(";").toString();
    }

    private static String dotValue(String key, String value) {
        // A label starting with < is an HTML label. It is neither quoted nor trimmed, so a leading
        // blank makes it plain text.
        if ("label".equals(key) && value.startsWith("<")) {
            return GVUtils.sanitizeHtml(value);
        }
        // Every other value is trimmed and quoted, numbers too, e.g. penwidth="2".
        return "\"" + GVUtils.sanitizeString(value.trim()) + "\"";
    }

    /**
     * @return the part of the dot statement that comes before the attributes.
     */
    protected abstract String dotElementCode();
}
