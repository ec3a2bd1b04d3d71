/*
 * Labels edges whose event data has "lib" equal to "StateMachines" with a two-row HTML table. The
 * event name is on top, shaded green for a "done" action and white otherwise, and the machine name
 * is below in the event's colour. That colour is kept in a field that each styled edge overwrites
 * before reading it, so the label and fill of one edge share it. The node visitor does nothing for
 * plain nodes and throws for list nodes.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Objects;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;

public class StateMachinesStyler implements Styler {
    private static final String DEFAULT_COLOR = "#f1e6ff";
    /**
     * Shared across all edges this styler visits; only updateColor changes it.
     */
    private String color = DEFAULT_COLOR;
    private final String DONE_COLOR = "#B2D2A4";

    private void setColor(String color) {
        this.color = color;
    }

    @Override
    public void style(GvGraph stateSpaceAttributes) {

    }

    @Override
    public StateSpaceNode.Visitor visitorWith(
            GvNode nodeAttributes) {
        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode bpssNode) {
            }

            @Override
            public void visit(BpssListNode bpssListNode) {
                throw new UnsupportedOperationException("missing implementation exception");
            }
        };
    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(
        GvEdge attributes) {
        return bEventEdge -> {
            // Style only state-machine events
            var edgeBEvent = bEventEdge.getBEvent();
            if (isStateoryEvent(edgeBEvent)) {
                // Must run first, because getEventLabel and fillColor read the colour it stores.
                updateColor(edgeBEvent);
                String eventLabel = getEventLabel(edgeBEvent);
                attributes.label(eventLabel);
                attributes.fillColor(color);
            }
        };
    }
    private void updateColor(BEvent bEvent) {
        // Missing data or a missing "color" key falls back to the default. Other values are turned
        // into text with toString.
        setColor(BpHelper.getEventData(bEvent).map(data -> data.get("color"))
                .filter(Objects::nonNull)
                .map(Object::toString)
                .orElse(DEFAULT_COLOR));
    }

    static boolean isStateoryEvent(BEvent bEvent) {
        return BpHelper.getEventData(bEvent).map(data -> data.get("lib"))
                                            .filter("StateMachines"::equals).isPresent();
    }

    private String getEventLabel(BEvent evt) {
        var data = BpHelper.getEventData(evt).get();
        // A missing machine name appears as "null" in the formatted label.
        Object machineName = data.get("machineName");
        Object stateName = eventDataToHtml(evt.getName(), EDGE_TEXT_MAX_WIDTH);
        Object action = data.get("action");
        // Font colours come from Styler.getFontColor for each background.
        var stateColor = "done".equals(action) ? DONE_COLOR : "white";

        return String.format("<<table border=\"0\" cellborder=\"0\">\n" +
                                 "<tr><td bgcolor='%s'><font color='%s'>%s</font></td></tr>\n" +
                                 "<tr><td bgcolor='%s'><font color='%s' point-size='9'>%s</font></td></tr></table>>",
                             stateColor, Styler.getFontColor(stateColor), stateName,
                             color, Styler.getFontColor(color), machineName);
    }
}
