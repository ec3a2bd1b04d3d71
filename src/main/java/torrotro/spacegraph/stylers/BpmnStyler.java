/*
 * Styles events from the bpmn library, which are recognised by a "lib" entry equal to "bpmn" in
 * their event data. The node visitor collects the bpmn events on a node's incoming edges through
 * the state space; if one of them is a "done" event, it draws the node as a thick circle labelled
 * with that event's name. The edge visitor labels bpmn edges with the event name, and style leaves
 * the graph untouched.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.stream.Collectors;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;

/**
 * A styler for graphs of events from the jsbpmn library.
 *
*/
public class BpmnStyler implements Styler {

    final public BProgramStateSpace stateSpace;

    public BpmnStyler(BProgramStateSpace stateSpace) {
        this.stateSpace = stateSpace;
    }

    @Override
    public void style(GvGraph stateSpaceAttributes) {
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode bpssNode) {
                // getInEdges throws NoSuchElementException for a node that is not in the state
                // space, so only nodes of stateSpace may be visited.
                List<BEvent> bpmnEvents = stateSpace.getInEdges(bpssNode).stream().flatMap(edge -> edge.filterEvents(BpmnStyler::isBpmnEvent).stream()).collect(Collectors.toList());
                if (bpmnEvents.isEmpty()) return;
                StringBuilder label = new StringBuilder();
                // findFirst stops the stream at the first done event, so the peek step appends one
                // name and sets the shape at most once. The "Done:" prefix is inserted only when
                // such an event exists, giving for example "Done:\nEndTask".
                bpmnEvents.stream().filter(e -> isDoneEvent(e)).peek(e -> {
                    label.append("\n").append(e.name);
                    nodeAttributes.shape(GvNode.Shape.circle).peripheries(1).penwidth(3);
                }).findFirst().ifPresent(x -> label.insert(0, "Done:"));
                // When bpmn events exist but none of them is a done event, the label is set to the
                // empty string.
                nodeAttributes.label(label.toString());
            }

            @Override
            public void visit(BpssListNode bpssListNode) {
                throw new UnsupportedOperationException("missing implementation exception");
            }
        };
    }
    private boolean isDoneEvent(BEvent bEvent) {
        // This is true only when the event data's "type" is "done"; missing data or a missing type
        // gives false.
        return BpHelper.getEventData(bEvent).map(data -> data.get("type")).filter(a -> a.equals("done")).isPresent();
    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return bEventEdge -> {
            if (isBpmnEvent(bEventEdge.getBEvent())) {
                String lbl = getBpmnEventName(bEventEdge.getBEvent());
                if (lbl != null) {
                    attributes.label(lbl);
                }
            }
        };
    }

    /**
     * Package-visible and static so that it can be passed as a method reference to filterEvents in
     * the node visitor.
     */
    static boolean isBpmnEvent(BEvent bEvent) {
        return BpHelper.getEventData(bEvent).map(data -> data.get("lib")).filter(a -> a.equals("bpmn")).isPresent();
    }


    private String getBpmnEventName(BEvent evt) {
        return evt.getName();
    }
    
}
