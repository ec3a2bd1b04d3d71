/*
 * Holds a directed edge's two end ids and its attributes, and renders them as a dot "from -> to"
 * statement with both ids passed through sanitizeId.
 */
package torrotro.spacegraph.graphviz;

import java.util.Optional;

/**
 * A directed GraphViz edge.
 *
 */
public class GvEdge extends GvObject<GvEdge> {

    /** Arrow shapes; dot spells them in lower case. */
    public enum ArrowType {
        /**
         * name().toLowerCase() turns this into "none" in the output.
         */
        None
    }

    private final String from;
    private final String to;

    public GvEdge(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * Copies all attributes of {@code other} into this edge.
     */
    public GvEdge duplicateAttributes(GvEdge other) {
        // Keys already set here are overwritten by the other edge's values but keep their original
        // position in the attribute order.
        atts.putAll(other.atts);
        return this;
    }

    public GvEdge arrowhead(ArrowType type) {
        return add("arrowhead", type.name().toLowerCase());
    }

    public Optional<Integer> getPenwidth() {
        try {
            // " 2 " gives 2, while a missing attribute or a value such as "1.5" gives an empty
            // Optional.
            return Optional.ofNullable(atts.get("penwidth")).map(String::trim).map(Integer::valueOf);
        } catch (NumberFormatException nfe) {
            return Optional.empty();
        }
    }

    public String getColor() {
        return atts.get("color");
    }

    @Override
    protected String dotElementCode() {
        return GVUtils.sanitizeId(from) + " -> " + GVUtils.sanitizeId(to);
    }
}
