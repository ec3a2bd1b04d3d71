/*
 * Styles a state-space graph for events whose data has "lib" equal to "COMBI". The node visitor
 * collects such events from a node's incoming edges. Start and done actions fill the node yellow,
 * choose its shape and add HTML labels, which are merged with any label the node already has. The
 * edge visitor labels each COMBI edge by its action and fills "set" edges yellow. Graph attributes
 * are left unchanged, and list nodes throw UnsupportedOperationException.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

public class CombiStyler implements Styler {
    public final BProgramStateSpace stateSpace;

    /**
     * Classifies an event by its "action" value. A null event, a non-COMBI event and any other
     * action all map to Default, which the node visitor ignores.
     */
    private enum NodeMode {
        Start,
        Done,
        Default;

        static NodeMode forEvent(BEvent e) {
            if (e == null) return Default;
            if (!isCombiEvent(e)) return Default;
            // The get() cannot fail here, because isCombiEvent is true only when the event data is
            // present.
            var data = BpHelper.getEventData(e).get();
            var action = data.get("action");
            if (action == null) return Default;
            if ("start".equals(action)) return Start;
            if ("done".equals(action)) return Done;
            return Default;
        }
    }

    public CombiStyler(BProgramStateSpace stateSpace) {
        this.stateSpace = stateSpace;
    }

    @Override
    public void style(GvGraph stateSpaceAttributes) {
        // No graph attrs
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(final GvNode nodeAttributes) {

        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode bpssNode) {

                // Gathers COMBI events from every incoming edge into one list. An event found on
                // several edges stays repeated; the label set below drops duplicate labels.
                var combiEventList = stateSpace.getInEdges(bpssNode).stream()
                    .flatMap(edge ->
                                 edge.filterEvents(
                                     // Filter events of interest
                                     e -> isCombiEvent(e)
                                 ).stream())
                    .collect(Collectors.toList());

                // Return if node is initial node or not "interesting"
                if (combiEventList.isEmpty()) {
                    // Nodes with no incoming COMBI events, such as the initial node, keep their
                    // attributes unchanged.
                    return;
                }

                // AtomicBoolean holders let the forEach lambda record flags, since it cannot
                // assign captured locals.
                AtomicBoolean hasStartCombi = new AtomicBoolean(false);
                AtomicBoolean hasDoneCombi = new AtomicBoolean(false);

                // A node may be marked with several BEvents; we may need 1-2 node labels
                var labels = new TreeSet<String>();

                combiEventList.forEach(inEdgeEvent -> {
                    NodeMode nm = NodeMode.forEvent(inEdgeEvent);
                    boolean labelNeeded = false;
                    if (nm == NodeMode.Start) {
                        hasStartCombi.set(true);
                        labelNeeded = true;
                    } else if (nm == NodeMode.Done) {
                        hasDoneCombi.set(true);
                        labelNeeded = true;
                    }
                    if (labelNeeded) {
                        nodeAttributes.fillColor("yellow").style(GvNode.Style.filled);
                        var dataMap = BpHelper.getEventData(inEdgeEvent).get();

                        // If numeric combination grab field value
                        var labelKey = dataMap.containsKey("field") ? "field" : "combi";
                        // A start or done event is expected to carry "field" or "combi". "field"
                        // wins when both are present, and its value is used without a prefix.
                        String labelValue = dataMap.get(labelKey).toString();
                        // Only combi labels get a position marker: combi "ab" gives "start:\nab"
                        // for a start event and "ab\nend" for a done event.
                        if (labelKey.equals("combi")) {
                            if (nm == NodeMode.Start) {
                                labelValue = "start:\n" + labelValue;
                            } else {
                                labelValue = labelValue + "\nend";
                            }
                        }
                        // Labels here are limited to width 20 rather than the edge width constant.
                        // The TreeSet keeps one copy of identical labels.
                        labels.add(eventDataToHtml(labelValue, 20));
                    }
                });

                // Set shape and title related to combi event.
                // There may be several BEvents to style different nodes
                if (hasStartCombi.get() && hasDoneCombi.get()) {
                    // Shape follows the flags: both start and done give Mdiamond, start alone
                    // gives invhouse, and done alone gives house.
                    nodeAttributes.shape(GvNode.Shape.Mdiamond);
                } else if (hasStartCombi.get()) {
                    nodeAttributes.shape(GvNode.Shape.invhouse);
                } else if (hasDoneCombi.get()) {
                    nodeAttributes.shape(GvNode.Shape.house);
                }

                if (!labels.isEmpty()) {
                    // Note: label, fontcolor, bgcolor have special html support in graphviz
                    if (StringUtils.nonBlank(nodeAttributes.getLabel())) {
                        // There is an existing label, so merge the new label.
                        // Strip the existing html label
                        var curLbl = nodeAttributes.getLabel();
                        // An HTML label is wrapped in angle brackets. Stripping the outer pair
                        // lets it join the new labels inside one pair, so "<a>" plus labels "x"
                        // and "y" becomes "<a<br/>x<br/>y>". The existing label stays first
                        // because only the new labels are sorted.
                        if (curLbl.startsWith("<")) {
                            curLbl = curLbl.substring(1, curLbl.length() - 1);
                        }
                        nodeAttributes.label(
                            Stream.concat(Stream.of(curLbl), labels.stream().sorted()) // Sorted by combi+start/end
                                .collect(Collectors.joining("<br/>", "<", ">")));
                    } else {
                        // No existing label, set the labels created here
                        nodeAttributes.label(
                            labels.stream().sorted()
                                .collect(Collectors.joining("<br/>", "<", ">")));
                    }
                }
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
            // Style only combi-compatible events
            var edgeBEvent = bEventEdge.getBEvent();
            if (isCombiEvent(edgeBEvent)) {

                // Set edge label.
                String eventLabel = getEventLabel(edgeBEvent);
                attributes.label(eventLabel);

                // Style "set" events
                if (isSetEvent(edgeBEvent)) {
                    attributes.fillColor("yellow");
                }
            }
        };
    }

    /**
     * True only when event data is present and its "lib" value equals "COMBI". It is static so
     * that NodeMode can call it.
     */
    static boolean isCombiEvent(BEvent bEvent) {
        return BpHelper.getEventData(bEvent).map(data -> data.get("lib"))
            .filter("COMBI"::equals).isPresent();
    }

    boolean isSetEvent(BEvent bEvent) {
        return BpHelper.getEventData(bEvent).map(data -> data.get("action"))
            .filter("set"::equals).isPresent();
    }

    private static final Set<String> EMPTY_EVENT_LABELS = Set.of("start", "done");

    /**
     * Builds the edge label from the "action" value. No action shows the event name, "set" shows
     * field and value, start or done gives an empty label, and any other action shows the name.
     * The get() relies on the caller having checked isCombiEvent.
     */
    private String getEventLabel(BEvent evt) {
        var data = BpHelper.getEventData(evt).get();
        var action = data.get("action");
        if (action == null) {
            // No action, just show the name
            return eventDataToHtml(evt.getName(), EDGE_TEXT_MAX_WIDTH);
        } else if ("set".equals(action)) {
            var value = data.get("value");
            // Whole doubles print without decimals and others with three, so 3.0 becomes "3" and
            // 2.5 becomes "2.500". String.format uses the default locale's decimal separator.
            if (value instanceof Double) {
                Double dVal = (Double)value;
                value = String.format(dVal.intValue() == dVal.doubleValue() ? "%.0f" : "%.3f", dVal);
            }
            var sb = new StringBuilder();
            // Set events must carry "field". Its name is drawn small and grey on the first line of
            // an HTML label opened by "<<".
            sb.append("<<font point-size='9' color='#888899'>").append(eventDataToHtml(data.get("field").toString(), EDGE_TEXT_MAX_WIDTH)).append("</font>");
            if (value != null) {
                var valueHtml = eventDataToHtml(value, EDGE_TEXT_MAX_WIDTH);
                // The value line is added only when the value is non-null and its converted text
                // is not blank.
                if (StringUtils.nonBlank(valueHtml)) {
                    sb.append("<br/><font color='#000088'>").append(valueHtml).append("</font>");
                }
            }
            return sb.append(">").toString();
        } else if (EMPTY_EVENT_LABELS.contains((String) action)) {
            // Do not label events with "action: start/done"
            return "";
        } else {
            // Action has a value we don't have special handling for, just show the name
            return eventDataToHtml(evt.getName(), EDGE_TEXT_MAX_WIDTH);
        }
    }
}
