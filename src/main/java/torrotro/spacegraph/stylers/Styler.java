/*
 * Provides default styling hooks for rendering a state-space graph with Graphviz, plus shared
 * helpers that turn BPjs events into Graphviz HTML labels and pick a readable font colour for a
 * background. The default hooks do nothing: style leaves the graph as is and both visitorWith
 * overloads return shared no-op visitors, so implementations override only what they style.
 * eventLabel puts the sanitized event name on the first line and, when there is data, a gray
 * second line built by eventDataToHtml. eventDataToHtml recurses through JavaScript and Java
 * container types. getFontColor resolves colour names through the getHexOfColor table before
 * measuring brightness.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

/**
 * Represent an updatable node/edge styling logic.
 */
public interface Styler {
    
    /**
     * Wrap width passed to hyphenate when event data is rendered in edge labels.
     */
    static final int EDGE_TEXT_MAX_WIDTH = 20;
    
    static final int NODE_TEXT_MAX_WIDTH = 15;
    
    /**
     * No-op edge visitor returned by the default visitorWith(GvEdge).
     */
    static final StateSpaceEdge.Visitor NULL_EDGE_VISITOR = (edge) -> {};
    
    /**
     * Single shared no-op node visitor, so stylers that ignore nodes do not allocate one per node.
     */
    static final StateSpaceNode.Visitor NULL_NODE_VISITOR = new StateSpaceNode.Visitor() {
        @Override
        public void visit(BpssNode node) {}
        
        @Override
        public void visit(BpssListNode node) {}
    };
    
    /**
     * Adds styling information to the state space graph.
     *
     * @param styledGraph The graph to style
     */
    default void style(GvGraph styledGraph) {
    }
    
    /**
     * Overrides return a visitor that writes styling for this node into styledGraphNode; the
     * default leaves it unstyled.
     */
    default StateSpaceNode.Visitor visitorWith(GvNode styledGraphNode) {
        return NULL_NODE_VISITOR;
    }
    
    default StateSpaceEdge.Visitor visitorWith(GvEdge styledGraphEdge) {
        return NULL_EDGE_VISITOR;
    }
    
    /**
     * The outer angle brackets make Graphviz treat the label as HTML, which is why the name is
     * sanitized and line breaks use br tags. The data line is added only when data exists and
     * renders to a non-blank string.
     */
    default String eventLabel(BEvent evt) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<").append(StringUtils.htmlSanitize(evt.getName(), true));
        if (evt.getData() != null) {
            String dataString = eventDataToHtml(evt.getData(), EDGE_TEXT_MAX_WIDTH);
            if (StringUtils.nonBlank(dataString)) {
                sb.append("<br/><font color=\"#444455\">").append(dataString).append("</font>");
            }
        }
        sb.append(">");
        return sb.toString();
    }
    
    /**
     * Styling an event data based on its type and some known JavaScript types.
     */
    default String eventDataToHtml(Object data, int width) {
        // Null renders as a visible marker rather than an empty string.
        if (data == null)
            return "«null»";
        // Plain strings are wrapped to width with newline breaks first, then sanitized for the
        // HTML label.
        if (data instanceof String) {
            return StringUtils.htmlSanitize(StringUtils.hyphenate((String) data, width, "\n"), true);
        } else if (data instanceof ConsString) {
            return eventDataToHtml(((ConsString) data).toString(), width);
        } else if (data instanceof NativeArray) {
            NativeArray arr = (NativeArray) data;
            return arr.getIndexIds().stream().map(id -> id + ":" + eventDataToHtml(arr.get(id), width)).collect(Collectors.joining("<br/>", "[", "]"));
        } else if (data instanceof ScriptableObject) {
            ScriptableObject sob = (ScriptableObject) data;
            // Only a "type" property whose value is null is dropped; every other property is shown
            // as "key: value", one per line.
            return Arrays.stream(sob.getIds())
                    .filter(id -> !id.toString().equals("type") || sob.get(id) != null) // skip bp supplied types.
                    .map(id -> StringUtils.htmlSanitize(id.toString(), true) + ": " + scriptableObjectSubStringify(sob.get(id), width))
                    .collect(Collectors.joining("<br/>"));
        } else if (data instanceof Object[]) {
            Object[] objArr = (Object[]) data;
            return Arrays.stream(objArr).map(so -> eventDataToHtml(so, width)).collect(Collectors.joining(" <br/> ", "[", "]"));
        } else if (data instanceof Map) {
            Map<?, ?> mp = (Map<?, ?>) data;
            return mp.entrySet().stream().map( e->StringUtils.htmlSanitize(e.getKey().toString(), true)+"&rarr;"+eventDataToHtml(e.getValue(), width)).collect(Collectors.joining("<br/>", "{","}"));
        } else if (data instanceof List) {
            List<?> ls = (List<?>) data;
            // The list delimiters are escaped angle brackets, so they do not break the HTML label.
            return ls.stream().map( so->eventDataToHtml(so, width)).collect(Collectors.joining(", ", "&lt;", "&gt;"));
        } else if (data instanceof Set) {
            Set<?> ls = (Set<?>) data;
            return ls.stream().map( so->eventDataToHtml(so, width)).collect(Collectors.joining(", ", "{", "}"));
        } else {
            // Any other type is shown through toString.
            return data.toString();
        }
    }
    
    /**
     * Nested JavaScript objects are wrapped in braces so their property lines stay grouped under
     * the parent key. Null and all other values go straight to eventDataToHtml.
     */
    private String scriptableObjectSubStringify(Object so, int width) {
        if (so == null)
            return eventDataToHtml(so, width);
        else if (so instanceof ScriptableObject)
            return "{" + eventDataToHtml(so, width) + "}";
        else
            return eventDataToHtml(so, width);
    }
    
    /**
     * Returns black or white text for a background. For example, "navy" gives #000080, so
     * brightness is round(128*114/1000) = 15, which is at most 125, so the text is white. "yellow"
     * gives round(255*886/1000) = 226, so the text is black.
     */
    static String getFontColor(final String bgColor){
        final String hexBgColor  = getHexOfColor(bgColor);
        final String fontColor;

        // Only the #RRGGBB form is measured. Null, unknown names and short forms such as #FFF fall
        // back to black. Non-hex digits after the # make parseInt throw NumberFormatException.
        if(hexBgColor != null && hexBgColor.startsWith("#") && hexBgColor.length() == 7) {

            final float  red   = Integer.parseInt(hexBgColor.substring(1, 3), 16);
            final float  green = Integer.parseInt(hexBgColor.substring(3, 5), 16);
            final float  blue  = Integer.parseInt(hexBgColor.substring(5), 16);

            // perceived brightness of the background decides between black and white text
            final int colorCode = Math.round(((red * 299) + (green * 587) + (blue * 114)) / 1000);
            fontColor = (colorCode > 125) ? "black" : "white";

        } else {
            fontColor = "black";
        }

        return fontColor;
    }
    
    /**
     * Null stays null and an empty string maps to black's hex. Names are matched
     * case-insensitively, and any unmatched string is returned unchanged.
     */
    static String getHexOfColor(String color) {
        final Map<String, String> hexColors = getHexOfColor();
        if (color == null)
            return null;
        if (color.length() == 0)
            return hexColors.get("black");
        return hexColors.getOrDefault(color.toLowerCase(), color);
    }
    
    /**
     * Builds a new map on every call.
     */
    static Map<String, String> getHexOfColor() {
        final Map<String, String> colorsHex = new HashMap<>();
        colorsHex.put("black", "#000000");
        colorsHex.put("silver", "#C0C0C0");
        colorsHex.put("gray", "#808080");
        colorsHex.put("white", "#FFFFFF");
        colorsHex.put("maroon", "#800000");
        colorsHex.put("red", "#FF0000");
        colorsHex.put("purple", "#800080");
        colorsHex.put("fuchsia", "#FF00FF");
        colorsHex.put("green", "#008000");
        colorsHex.put("lime", "#00FF00");
        colorsHex.put("olive", "#808000");
        colorsHex.put("yellow", "#FFFF00");
        colorsHex.put("navy", "#000080");
        colorsHex.put("blue", "#0000FF");
        colorsHex.put("teal", "#008080");
        colorsHex.put("aqua", "#00FFFF");
        colorsHex.put("orange", "#FF8000");
        return colorsHex;
    }
}
