/*
 * Translates Activiti BPMN process models into JavaScript source. Each start event, activity,
 * gateway and end event becomes one add* call on a named graph variable, appended to the caller's
 * StringBuilder. compileProcesses first walks upstream from every inclusive gateway to fill
 * elementsInclusiveMap with, for each node, the inclusive gateways that lie downstream of it. Only
 * after that pass do the per-element handlers run and read the map to emit an optional inclusive
 * array. The map belongs to the instance, so reusing one compiler across calls keeps adding
 * entries.
 */
package torrotro.libraries.bpmn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Gateway;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.Lane;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;

import torrotro.util.JsUtils;

public class BpmnCompiler {

    /**
     * Keyed by the quoted JS id string from getElementId rather than the raw id, so
     * getInclusiveProperty must build its key the same way. A set is used so a node that reaches
     * the same gateway along several paths holds that gateway once.
     */
    private final Map<String, Set<calcInclusiveElement>> elementsInclusiveMap = new HashMap<>();

    public Map<String, Set<calcInclusiveElement>> getElementsInclusiveMap() {
        return elementsInclusiveMap;
    }

    /**
     * The inclusive pass must finish before any element is compiled, because each handler reads
     * the map while it emits. visitedElements is shared across all processes, so an element object
     * met twice is emitted once. Statements come out in each process's flow element order, not in
     * graph order.
     */
    public void compileProcesses(String graphJsVariableName, List<Process> processes, StringBuilder generatedCode) {
        // for gateways
        this.loadAllInclusiveGateways(processes);

        Set<Object> visitedElements = new HashSet<>();
        processes.stream()
                .map(Process::getFlowElements)
                .flatMap(Collection::stream)
                .forEach(element -> this.compileFlowElement(graphJsVariableName, element, visitedElements, generatedCode));
    }

    // region inclusive gateway handling

    private void loadAllInclusiveGateways(List<Process> processes) {
        List<InclusiveGateway> allInclusiveGateways = processes.stream()
                .map(Process::getFlowElements)
                .flatMap(Collection::stream)
                .filter(flowElement -> flowElement instanceof InclusiveGateway)
                .map(InclusiveGateway.class::cast)
                .collect(Collectors.toList());

        allInclusiveGateways.forEach(this::detectBlockingNodes);
    }

    /**
     * walks upstream from the inclusive gateway and marks every gate/task reached as blocking for this gateway
     */
    private void detectBlockingNodes(InclusiveGateway gateway) {
        // Treats the list as a FIFO queue: it reads and removes index 0 and appends new flows at
        // the end, giving a breadth-first walk upstream. The visited set stops cycles from looping
        // forever. Example: for A -> B -> G, where G is inclusive, B is marked and then A, each
        // with G. A loop leading back through G can mark G itself.
        List<SequenceFlow> incomingSequenceFlows = gateway.getIncomingFlows();

        if (incomingSequenceFlows.isEmpty()) { // nothing upstream
            return;
        }

        Set<FlowNode> visited = new HashSet<>();

        List<SequenceFlow> sequenceFlows = new ArrayList<>(incomingSequenceFlows);

        while (!sequenceFlows.isEmpty()) {
            SequenceFlow incomingSequenceFlow = sequenceFlows.get(0);
            FlowElement source = incomingSequenceFlow.getSourceFlowElement();

            // A source that is not a FlowNode, including a null source, is dropped without walking
            // any further from it.
            if (source instanceof FlowNode) {
                FlowNode flowNode = (FlowNode) source;

                if (visited.contains(flowNode)) {
                    sequenceFlows.remove(0);
                    continue;
                }

                visited.add(flowNode);

                String sourceId = getElementId(flowNode);
                if (!this.getElementsInclusiveMap().containsKey(sourceId)) {
                    this.getElementsInclusiveMap().put(sourceId, new HashSet<>());
                }
                // A fresh calcInclusiveElement per visit is fine, because equals and hashCode go
                // by value, so the set keeps one entry per gateway.
                this.getElementsInclusiveMap().get(sourceId).add(new calcInclusiveElement(gateway));
                sequenceFlows.remove(0);
                // New incoming flows are appended only after the current flow is removed, which
                // keeps the queue order intact.
                sequenceFlows.addAll(flowNode.getIncomingFlows());
            } else {
                sequenceFlows.remove(0);
            }
        }
    }

    /**
     * Value object naming one inclusive gateway by id and name, with a constant type tag. Equality
     * covers all three fields so sets deduplicate by value. toString renders it as a JS object
     * literal that is spliced directly into the generated code.
     */
    static class calcInclusiveElement {
        private final String id;
        private final String xmlName;
        private final static String type = "inclusive calc";

        calcInclusiveElement (Gateway gateway) {
            this.id = gateway.getId();
            this.xmlName = gateway.getName();
        }

        public String getId() {
            return id;
        }

        public String getXmlName() {
            return xmlName;
        }

        public String getType() {
            return type;
        }

        @Override
        public int hashCode() {
            // Uses null-tolerant hashing over the same fields that equals compares, so a gateway
            // without a name or id still hashes consistently.
            return Objects.hashCode(this.id) +
                    Objects.hashCode(this.xmlName) +
                    type.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof calcInclusiveElement) {
                calcInclusiveElement basicBpmnElement = (calcInclusiveElement) obj;
                if (Objects.equals(this.id, basicBpmnElement.getId()) &&
                        Objects.equals(this.xmlName, basicBpmnElement.getXmlName()) &&
                        type.equals(basicBpmnElement.getType())
                ) {
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        public String toString() {
            // Each field is quoted through JsUtils, so the inclusive array emitted for a node is a
            // list of object literals such as { id: ..., xmlName: ..., type: ...}.
            return "{ id: " + JsUtils.quotedJsString(getId()) +
                    ", xmlName: " + JsUtils.quotedJsString(getXmlName()) +
                    ", type: " + JsUtils.quotedJsString(getType()) + "}";
        }
    }

    // endregion

    // region compile flow elements

    public void compileFlowElement(String graphJsVariableName, FlowElement flowElement, Set<Object> visitedElements, StringBuilder stringBuilder) {
        // Every element is marked as visited, even one whose type matches no branch below, such as
        // a sequence flow, which produces no output.
        if (visitedElements.contains(flowElement)) {
            return;
        }
        visitedElements.add(flowElement);

        // Activity covers tasks and other activity subtypes. Any element matching none of these
        // checks is ignored.
        if (flowElement instanceof StartEvent) {
            handleStartEvent(graphJsVariableName,(StartEvent) flowElement, stringBuilder);
        } else if (flowElement instanceof Activity) {
            handleActivity(graphJsVariableName, (Activity) flowElement, stringBuilder);
        } else if (flowElement instanceof ParallelGateway) {
            handleParallelGateway(graphJsVariableName, (ParallelGateway) flowElement, stringBuilder);
        } else if (flowElement instanceof ExclusiveGateway) {
            handleExclusiveGateway(graphJsVariableName, (ExclusiveGateway) flowElement, stringBuilder);
        } else if (flowElement instanceof InclusiveGateway) {
            handleInclusiveGateway(graphJsVariableName, (InclusiveGateway) flowElement, stringBuilder);
        } else if (flowElement instanceof EndEvent) {
            handleDoneEvent(graphJsVariableName, (EndEvent) flowElement, stringBuilder);
        }
    }

    private void handleStartEvent(String graphJsVariableName, StartEvent startEvent, StringBuilder stringBuilder) {
        String id = getElementId(startEvent);
        String elementName = JsUtils.quotedJsString(startEvent.getName());

        // The lane property is added only when exactly one lane references the element. The
        // inclusive property is placed before the lane property in the literal.
        String laneProperty = getLane(startEvent).map(", lane: "::concat).orElse("");
        String inclusiveProperty = getInclusiveProperty(startEvent).map(", inclusive: "::concat).orElse("");

        // Example: start event s1 named Begin in lane L with no inclusive entry, compiled into
        // bpmn1, yields an addStartEvent call on bpmn1 with the quoted id and {xmlName:"Begin",
        // lane: "L"}. Start events carry no edge lists.
        String eventProperties = String.format("{xmlName:%s%s%s}", elementName, inclusiveProperty, laneProperty);
        String addStartEvent = String.format("%s.addStartEvent(%s, %s);\n", graphJsVariableName,id, eventProperties);
        stringBuilder.append(addStartEvent);
    }

    private void handleActivity(String graphJsVariableName, Activity activity, StringBuilder stringBuilder) {
        String id = getElementId(activity);
        String elementName = JsUtils.quotedJsString(activity.getName());
        String laneProperty = getLane(activity).map(", lane: "::concat).orElse("");
        String incomingEdges = getIncomingEdgesStringList(activity);
        String inclusiveProperty = getInclusiveProperty(activity).map(", inclusive: "::concat).orElse("");
        // Activities list only incoming edges. Outgoing edges are emitted only for gateways.
        String activityProperties = String.format("{incomingEdges: %s, xmlName:%s%s%s}", incomingEdges, elementName, inclusiveProperty, laneProperty);
        String addActivity = String.format("%s.addActivity(%s, %s);\n", graphJsVariableName, id, activityProperties);
        stringBuilder.append(addActivity);
    }

    private void handleParallelGateway(String graphJsVariableName, ParallelGateway parallelGateway, StringBuilder stringBuilder) {
        String id = getElementId(parallelGateway);
        String elementName = JsUtils.quotedJsString(parallelGateway.getName());

        String laneProperty = getLane(parallelGateway).map(", lane: "::concat).orElse("");
        String incomingEdges = getIncomingEdgesStringList(parallelGateway);
        String outgoingEdges = getOutgoingEdgesStringList(parallelGateway);
        String inclusiveProperty = getInclusiveProperty(parallelGateway).map(", inclusive: "::concat).orElse("");
        // The literal for all three gateway kinds has the same shape. They differ only in which
        // add method is called on the graph variable.
        String gatewayProperties = String.format("{incomingEdges:%s, outgoingEdges:%s, xmlName:%s%s%s}", incomingEdges, outgoingEdges, elementName, inclusiveProperty, laneProperty);
        String addParallelGateway = String.format("%s.addParallelGateway(%s, %s);\n", graphJsVariableName, id, gatewayProperties);
        stringBuilder.append(addParallelGateway);
    }

    private void handleExclusiveGateway(String graphJsVariableName, ExclusiveGateway exclusiveGateway, StringBuilder stringBuilder) {
        String id = getElementId(exclusiveGateway);
        String elementName = JsUtils.quotedJsString(exclusiveGateway.getName());

        String laneProperty = getLane(exclusiveGateway).map(", lane: "::concat).orElse("");
        String incomingEdges = getIncomingEdgesStringList(exclusiveGateway);
        String outgoingEdges = getOutgoingEdgesStringList(exclusiveGateway);
        String inclusiveProperty = getInclusiveProperty(exclusiveGateway).map(", inclusive: "::concat).orElse("");
        String gatewayProperties = String.format("{incomingEdges:%s, outgoingEdges:%s, xmlName:%s%s%s}", incomingEdges, outgoingEdges, elementName, inclusiveProperty, laneProperty);
        String addExclusiveGateway = String.format("%s.addExclusiveGateway(%s, %s);\n", graphJsVariableName, id, gatewayProperties);
        stringBuilder.append(addExclusiveGateway);
    }

    private void handleInclusiveGateway(String graphJsVariableName, InclusiveGateway inclusiveGateway, StringBuilder stringBuilder) {
        String id = getElementId(inclusiveGateway);
        String elementName = JsUtils.quotedJsString(inclusiveGateway.getName());

        String laneProperty = getLane(inclusiveGateway).map(", lane: "::concat).orElse("");
        String incomingEdges = getIncomingEdgesStringList(inclusiveGateway);
        String outgoingEdges = getOutgoingEdgesStringList(inclusiveGateway);
        String inclusiveProperty = getInclusiveProperty(inclusiveGateway).map(", inclusive: "::concat).orElse("");
        String gatewayProperties = String.format("{incomingEdges:%s, outgoingEdges:%s, xmlName:%s%s%s}", incomingEdges, outgoingEdges, elementName, inclusiveProperty, laneProperty);
        String addInclusiveGateway = String.format("%s.addInclusiveGateway(%s, %s);\n", graphJsVariableName, id, gatewayProperties);
        stringBuilder.append(addInclusiveGateway);
    }

    private void handleDoneEvent(String graphJsVariableName, EndEvent endEvent, StringBuilder stringBuilder) {
        String id = getElementId(endEvent);
        String elementName = JsUtils.quotedJsString(endEvent.getName());

        String laneProperty = getLane(endEvent).map(", lane: "::concat).orElse("");
        String incomingEdges = getIncomingEdgesStringList(endEvent);
        // End events get incoming edges and lane but never an inclusive property, even when the
        // map holds an entry for them.
        String eventProperties = String.format("{incomingEdges:%s, xmlName:%s%s}", incomingEdges, elementName, laneProperty);
        String addDoneEvent = String.format("%s.addDoneEvent(%s, %s);\n", graphJsVariableName, id, eventProperties);
        stringBuilder.append(addDoneEvent);
    }

    // endregion

    // region helpers

    public static String getElementId(FlowElement flowElement) {
        // A null element yields the bare JS literal undefined, so an edge with a missing endpoint
        // still produces a well-formed array element.
        return flowElement != null ? JsUtils.quotedJsString(flowElement.getId()) : "undefined";
    }

    /**
     * get lane for BPMN element, not very efficient
     */
    private Optional<String> getLane(FlowElement flowElement) {
        // Assumes the element's parent container is a Process and scans all of its lanes on every
        // call, so the cost grows with the number of lanes for each element. Zero lanes or several
        // matching lanes give an empty result.
        List<Lane> lanes = ((Process)flowElement.getParentContainer()).getLanes()
                .stream()
                .filter(p -> p.getFlowReferences().contains(flowElement.getId()))
                .collect(Collectors.toList());
        if (lanes.size() == 1) {
            return Optional.of(JsUtils.quotedJsString(lanes.get(0).getName()));
        }
        return Optional.empty();
    }

    /**
     * loaded by detectBlockingNodes
     */
    private Optional<String> getInclusiveProperty(FlowNode flowNode) {
        // The key is the quoted id, matching how detectBlockingNodes stored the entries.
        String flowName = getElementId(flowNode);
        if (this.getElementsInclusiveMap().containsKey(flowName)) {
            // Example: a node upstream of gateways g1 and g2 gets an array holding two object
            // literals. Their order follows set iteration, not graph order.
            String inclusiveList = this.getElementsInclusiveMap()
                    .get(flowName)
                    .stream()
                    .map(calcInclusiveElement::toString)
                    .collect(Collectors.joining(", ", "[", "]"));
            return Optional.of(inclusiveList);
        }
        return Optional.empty();
    }

    private static String getOutgoingEdgesStringList(FlowNode flowNode) {
        // Produces one quoted target id per outgoing flow, in flow order, joined into a JS array
        // literal. A node with no outgoing flows gives [].
        List<String> outgoingIds = flowNode.getOutgoingFlows().stream()
                .map(SequenceFlow::getTargetFlowElement)
                .map(BpmnCompiler::getElementId)
                .collect(Collectors.toList());
        return outgoingIds.stream().collect(Collectors.joining(", ", "[", "]"));
    }

    private static String getIncomingEdgesStringList(FlowNode flowNode) {
        // Same as the outgoing list but built from the flow sources, e.g. two incoming flows from
        // a and b give an array holding both quoted ids.
        List<String> incomingIds = flowNode.getIncomingFlows().stream()
                .map(SequenceFlow::getSourceFlowElement)
                .map(BpmnCompiler::getElementId)
                .collect(Collectors.toList());
        return incomingIds.stream().collect(Collectors.joining(", ", "[", "]"));
    }

    //endregion
}
