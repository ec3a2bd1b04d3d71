/*
 * Marks a given set of edges as highlighted. style titles the graph and greys the default edge
 * colour, and the edge visitor gives each edge in the set black colour and pen width 2.
 * isHighlighted checks for exactly that pair, so code elsewhere can recognise edges styled by
 * stylize. Nodes are left unstyled.
 */
package torrotro.spacegraph.stylers;

import java.time.LocalDateTime;
import java.util.HashSet;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.spacegraph.graphviz.GvObject;
import torrotro.util.DateTimeUtils;
import torrotro.util.StringUtils;

public class HighlightStyler implements Styler {
    public final BProgramStateSpace stateSpace;
    /**
     * Held by reference as passed in. Membership uses StateSpaceEdge equals and hashCode.
     */
    private final HashSet<StateSpaceEdge> highlightEdges;
    private final String source;

    private static final String HIGHLIGHT_EDGES_COLOR = "#000000";
    private static final String NON_HIGHLIGHT_EDGES_COLOR = "#A9A9A9";
    private static final int PEN_WIDTH = 2;

    /**
     * Both parts must match. A black edge with another pen width, or a width-2 edge of another
     * colour, is not highlighted.
     */
    public static boolean isHighlighted(GvEdge anEdge) {
        if (anEdge.getPenwidth().filter(d -> d == PEN_WIDTH).isPresent()
            && HIGHLIGHT_EDGES_COLOR.equals(anEdge.getColor())) {
            return true;
        }
        return false;
    }

    /**
     * Highlight the {@code gvObj} as a highlighted object (of the GraphViz kind).
     * Note the return type is `void` so no chaining.
     * @param gvObj the GraphViz object to highlight
     */
    public static void stylize(GvObject gvObj) {
        gvObj.color(HIGHLIGHT_EDGES_COLOR).penwidth(PEN_WIDTH);
    }

    public HighlightStyler(BProgramStateSpace stateSpace, HashSet<StateSpaceEdge> highlightEdges, String source) {
        this.stateSpace = stateSpace;
        this.highlightEdges = highlightEdges;
        this.source = source;
    }

    @Override
    public void style(GvGraph stateSpaceAttributes) {
        // The timestamp in the title is taken when style runs.
        stateSpaceAttributes.label(getGraphTitle(stateSpaceAttributes.getName(), source));
        // Non-highlighted edges keep this grey default, while stylize overrides the colour per
        // edge.
        stateSpaceAttributes.getDefaultEdge().color(NON_HIGHLIGHT_EDGES_COLOR);
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(
        GvNode nodeAttributes) {
        return NULL_NODE_VISITOR;
    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(
        GvEdge attributes) {
        return bEventEdge -> {
            if (highlightEdges.contains(bEventEdge)) {
                stylize(attributes);
            }
        };
    }

    /**
     * Builds an HTML label of three lines: the sanitized title at size 24, the italic sanitized
     * source at 17, then a small spacer and the formatted current time at 15.
     */
    private String getGraphTitle(String title, String source) {
        return String.format("<" +
                             "<font point-size='24'>%s</font>" +
                             "<br/>" +
                             "<font point-size='17'><i>highlights: %s</i></font>" +
                             "<br/>" +
                             "<font point-size='5'>&nbsp;<br/></font>" +
                             "<font point-size='15'>%s</font>" +
                             ">",
                             StringUtils.htmlSanitize(title, true),
                             StringUtils.htmlSanitize(source, true),
                             DateTimeUtils.format(LocalDateTime.now()));
    }
}
