package torrotro.spacegraph.stylers;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;

/**
 * Labels every edge with its event's name and data; library stylers listed after it may replace the label.
 */
public class StyledEdgeLabeler implements Styler {

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        // Sets a label on every edge, so it must run before the library stylers that override it.
        return bEventEdge -> attributes.label(eventLabel(bEventEdge.getBEvent()));
    }
}
