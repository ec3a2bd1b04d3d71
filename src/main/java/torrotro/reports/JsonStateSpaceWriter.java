/*
 * Serializes a state space to indented JSON through Gson's JsonWriter. The output is one object:
 * start holds the start node's id or null, nodes holds every node's id, and edges holds one object
 * per outgoing edge with its source, dest and events. JsonTraceCodecUtils writes each event.
 * Nodes, and the edges of each node, are sorted by id, so the output order does not depend on the
 * order the space returns them in.
 */
package torrotro.reports;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;

/**
 * Writes a state space as JSON: the start node's id, the ids of all nodes, and the edges
 * with their source, destination and events.
 */
public class JsonStateSpaceWriter implements BProgramStateSpaceWriter {

    @Override
    public void write(BProgramStateSpace space, BufferedWriter out) throws IOException {
        // Comparator.comparing needs the ids returned by idOf to be Comparable; nodes are sorted
        // once and reused for both the nodes array and the edges array.
        List<StateSpaceNode> nodes = space.getNodes().stream()
                .sorted(Comparator.comparing(space::idOf))
                .collect(Collectors.toList());
        JsonWriter json = new JsonWriter(out);
        json.setIndent("  ");
        json.beginObject();
        json.name("start").value(space.getStartNode() == null ? null : space.idOf(space.getStartNode()));

        json.name("nodes").beginArray();
        for (StateSpaceNode node : nodes) {
            json.value(space.idOf(node));
        }
        json.endArray();

        json.name("edges").beginArray();
        for (StateSpaceNode node : nodes) {
            List<StateSpaceEdge> edges = space.getOutgoingEdges(node).stream()
                    .sorted(Comparator.comparing(e -> space.idOf(e.getDest())))
                    .collect(Collectors.toList());
            for (StateSpaceEdge edge : edges) {
                json.beginObject();
                json.name("source").value(space.idOf(edge.getSource()));
                json.name("dest").value(space.idOf(edge.getDest()));
                json.name("events").beginArray();
                // The always-true filter takes every event on the edge.
                for (BEvent evt : edge.filterEvents(e -> true)) {
                    JsonTraceCodecUtils.writeBPObject(json, evt);
                }
                json.endArray();
                json.endObject();
            }
        }
        json.endArray();
        json.endObject();
        // Flushes but does not close out; closing the writer is left to the caller.
        json.flush();
    }
}
