/*
 * Builds a GraphViz digraph from the graph's own attributes, a start node, and default node and
 * edge attribute holders. Stylers configure it through fluent setters that store DOT attribute
 * pairs by calling the inherited add. dotStart emits the header, the attributes, the start node
 * and the defaults, but leaves the brace open; dotEnd closes it, so node and edge text goes
 * between the two calls. addStartNode must run before dotStart, because dotStart dereferences the
 * start node.
 */
package torrotro.spacegraph.graphviz;

import java.util.Map;

/**
 * GraphViz graph representation.
 *
 */
public class GvGraph extends GvObject<GvGraph> {

    public enum Style {
        Solid, Dashed, Dotted, Bold, Invis
    }
    public enum RankDir {
        /**
         * Each constant carries its DOT rankdir value in label, while its name is used for parsing
         * and printing.
         */
        horizontal("LR"), vertical("TB"), r_vertical("BT"), r_horizontal("RL");

        public final String label;

        RankDir(String aLabel) {
            label = aLabel;
        }

        public static RankDir getRank(String rank) {
            // Parsing is case-insensitive and maps hyphens to underscores, so "R-Vertical" becomes
            // r_vertical; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(rank.toLowerCase().replaceAll("-","_"));
        }

        @Override
        public String toString() {
            // Turns underscores back into hyphens, so r_vertical prints as "r-vertical" and
            // round-trips through getRank.
            return name().replace("_","-");
        }
    }

    public enum LabelLoc {
        Top("t"), Center("c"), Bottom("b");

        public final String dotValue;

        LabelLoc(String aDotValue) {
            dotValue = aDotValue;
        }
    }

    private final GvNode defaultNode = new GvNode("node ");
    /**
     * The anonymous subclass overrides dotElementCode to return "edge", so this holder's
     * attributes are written with that element code rather than as a real edge.
     */
    private final GvEdge defaultEdge = new GvEdge("", "") {
        @Override
        protected String dotElementCode() {
            return "edge";
        }
    };
    private final String name;
    private GvNode startNode;

    public GvGraph(String aName) {
        name = aName;
    }

    public static GvGraph stateSpace(String title) {
        return new GvGraph(title);
    }

    public GvNode addStartNode(String id) {
        // Only the first call creates the node; later calls ignore their id and return the
        // existing node.
        if (startNode == null){
            startNode = new GvNode(id).label("start");
       }
       return startNode;
    }

    public GvNode getDefaultNode() {
        return defaultNode;
    }
    public GvEdge getDefaultEdge() {
        return defaultEdge;
    }

    public GvGraph style(Style aStyle) {
        // The enum name is lowercased for DOT, for example Dashed becomes "dashed".
        return add("style", aStyle.name().toLowerCase());
    }
    public GvGraph concentrate(boolean concentrate) {
        return add("concentrate", Boolean.toString(concentrate));
    }
    public GvGraph labelloc(LabelLoc aLoc) {
        return add("labelloc", aLoc.dotValue);
    }
    public GvGraph rankdir(RankDir rankdirLocation) {
        return add("rankdir", rankdirLocation.label);
    }
    public GvGraph ordering(String ordering) {
        return add("ordering", ordering);
    }

    @Override
    protected String dotElementCode() {
        return GVUtils.sanitizeString(name);
    }

    public String dotStart() {
        StringBuilder sb = new StringBuilder();
        sb.append("digraph ");
        sb.append(GVUtils.sanitizeId(getName()));
        sb.append("{\n");
        if(!atts.isEmpty()) {
            for (Map.Entry<String, String> e : atts.entrySet()) {
                sb.append(e.getKey()).append("=");
                // A label value starting with "<" is treated as an HTML-like label: it goes
                // through sanitizeHtml and stays unquoted. Every other value is trimmed, sanitized
                // and quoted, for example ordering "out" becomes ordering="out";.
                if("label".equals(e.getKey()) && e.getValue().startsWith("<")) {
                    sb.append(GVUtils.sanitizeHtml(e.getValue())).append(";");
                } else {
                    sb.append("\"").append(GVUtils.sanitizeString(e.getValue().trim())).append("\";");
                }
            }
        }
        sb.append("\n");
        sb.append(startNode.toDot()).append("\n");
        sb.append(defaultNode.toDot()).append("\n");
        sb.append(defaultEdge.toDot()).append("\n");
        return sb.toString();
    }

    public String dotEnd() {
        return "\n}";
    }

    public GvNode getStartNode() {
        return startNode;
    }

    public String getName() {
        return name;
    }
}
