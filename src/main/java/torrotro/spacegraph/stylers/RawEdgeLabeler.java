package torrotro.spacegraph.stylers;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

/**
 * Labels every edge with the plain text of its event, as the event prints itself.
 */
public class RawEdgeLabeler implements Styler {

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        // A plain-text label, so lines break with "\n" rather than "<br/>". A null event prints as
        // "null".
        return bEventEdge -> attributes.label(
                StringUtils.hyphenate(String.valueOf(bEventEdge.getBEvent()), EDGE_TEXT_MAX_WIDTH, "\n"));
    }
}
