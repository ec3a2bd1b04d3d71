/*
 * Styles state-space nodes and edges for control events, reading each event's "verb" and "value"
 * data. Edge labels are HTML labels tagged "Ctrl" in the control color. Node styling looks at the
 * control events on every edge entering the node, which it takes from the state space given at
 * construction. Only control events change attributes, so labels set by other stylers stay on
 * non-control edges and on nodes not reached by a marker or a pause.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import torrotro.bprogram.BpHelper;
import torrotro.libraries.control.ControlActuator;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

/**
 * Styles the events of the control library ({@code lib: "Ctrl"}): sleep, pause and marker.
 * Edges show the verb and its value; a state reached by a marker is drawn as a note holding the
 * marked values, one reached by a pause as a stop sign.
 */
public class ControlStyler implements Styler {
    private static final String COLOR = "#AA6600";

    private final BProgramStateSpace stateSpace;

    public ControlStyler(BProgramStateSpace stateSpace) {
        this.stateSpace = stateSpace;
    }

    /**
     * Both node kinds are styled the same way, through styleNode.
     */
    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode node) {
                styleNode(node, nodeAttributes);
            }

            @Override
            public void visit(BpssListNode node) {
                styleNode(node, nodeAttributes);
            }
        };
    }

    private void styleNode(StateSpaceNode node, GvNode nodeAttributes) {
        // Collects the data of every control event on every incoming edge. An event without data
        // contributes an empty map, which matches no verb.
        List<Map<String, Object>> ctrlData = stateSpace.getInEdges(node).stream()
                .flatMap(edge -> edge.filterEvents(ControlActuator::isControlEvent).stream())
                .map(evt -> BpHelper.getEventData(evt).orElse(Map.of()))
                .collect(Collectors.toList());
        // Marker values are rendered, duplicates are dropped and the rest sorted as strings.
        // Markers 2.0, "a" and 2.0 give "2<br/>a".
        String markers = ctrlData.stream().filter(data -> "marker".equals(data.get("verb")))
                .map(data -> valueHtml(data.get("value"))).distinct().sorted()
                .collect(Collectors.joining("<br/>"));
        // A marker takes precedence: a node reached by both a marker and a pause is drawn as a
        // note. An octagon is used only when there is no marker.
        if (!markers.isEmpty()) {
            nodeAttributes.shape(GvNode.Shape.note).color(COLOR).fontColor(COLOR).label("<" + markers + ">");
        } else if (ctrlData.stream().anyMatch(data -> "pause".equals(data.get("verb")))) {
            nodeAttributes.shape(GvNode.Shape.octagon).color(COLOR).fontColor(COLOR).label("pause");
        }
    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return bEventEdge -> {
            BEvent evt = bEventEdge.getBEvent();
            if (ControlActuator.isControlEvent(evt)) {
                attributes.label(edgeLabel(evt)).color(COLOR);
            }
        };
    }

    private String edgeLabel(BEvent evt) {
        Map<String, Object> data = BpHelper.getEventData(evt).orElse(Map.of());
        String verb = String.valueOf(data.get("verb"));
        String text;
        switch (verb) {
            case "sleep": text = "sleep " + valueHtml(data.get("value")) + " msec"; break;
            case "pause": text = "pause"; break;
            case "marker": text = "marker<br/>" + valueHtml(data.get("value")); break;
            // Other verbs are shown as sanitized text. A missing verb shows as "null", because
            // String.valueOf turns a null into that string.
            default: text = StringUtils.htmlSanitize(verb, true);
        }
        // The outer "<...>" makes GvObject treat the label as HTML rather than quoting it.
        return "<<font point-size='9' color='#888899'>Ctrl</font><br/><font color='" + COLOR + "'>" + text + "</font>>";
    }

    private String valueHtml(Object value) {
        // Whole doubles print without decimals, so 500.0 gives "sleep 500 msec". A value such as
        // 2.5, or NaN (which never equals itself), goes to eventDataToHtml.
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.format("%.0f", (Double) value);
        }
        return eventDataToHtml(value, EDGE_TEXT_MAX_WIDTH);
    }
}
