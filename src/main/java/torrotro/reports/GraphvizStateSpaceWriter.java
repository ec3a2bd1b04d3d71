/*
 * Writes a BProgramStateSpace as Graphviz DOT text in this order: the graph header, each node's
 * outgoing edges, the styled nodes, the extra label nodes, and the closing line. Every Styler
 * first styles the graph, then visits each edge and node to set attributes on its Gv counterpart.
 * Within one source node, edges are sorted by a cached plain-text form of their label. Each
 * labelled edge is split into two edges that pass through a new oval node holding the label. The
 * label cache and the label node counter belong to the writer and persist across write calls.
 */
package torrotro.reports;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import torrotro.Main;
import torrotro.configs.Config;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.spacegraph.graphviz.GvObject;
import torrotro.spacegraph.stylers.HighlightStyler;
import torrotro.spacegraph.stylers.Styler;
import torrotro.util.StringUtils;

public class GraphvizStateSpaceWriter implements BProgramStateSpaceWriter {

    private final List<Styler> stylers;
    private final String graphName;
    private final Map<String, String> labelMemorization = new HashMap<>();
    private final Comparator<GvEdge> lexicographicComparator;
    private int labelNodeId = 0;

    public GraphvizStateSpaceWriter(String graphName, List<Styler> stylers) {
        this.stylers = stylers;
        this.graphName = graphName;
        // Sorts by the cached key from memorizeLabel, so each edge must be memorized before it is
        // compared.
        this.lexicographicComparator = Comparator.comparing(a -> labelMemorization.get(a.getLabel()));
    }

    @Override
    public void write(BProgramStateSpace space, BufferedWriter wrt) throws IOException {
        Function<StateSpaceNode, String> nodeId = space::idOf;
        PrintWriter out = new PrintWriter(wrt);
        GvGraph gvGraph = this.getGvGraph();
        stylers.forEach(s -> s.style(gvGraph));
        out.println(gvGraph.dotStart());
        List<GvNode> labelNodes = new ArrayList<>();

        //Write arcs (edges)
        space.getNodes().forEach(node -> {
            Set<StateSpaceEdge> outEdges = space.getOutgoingEdges(node);
            // sorted is a stateful stage, so every edge of this source passes through the map
            // step, and is memorized, before any comparison runs.
            outEdges.stream()
                    .map(edge -> {
                        GvEdge gvEdge = new GvEdge(nodeId.apply(edge.getSource()), nodeId.apply(edge.getDest()));
                        stylers.forEach(s -> edge.accept(s.visitorWith(gvEdge)));
                        memorizeLabel(gvEdge);
                        return gvEdge;
                    })
                    .sorted(lexicographicComparator)
                    .flatMap(edge -> splitEdgeAndAddLabel(labelNodes, edge))
                    .map(GvObject::toDot)
                    .forEach(out::println);
        });

        //Write states (nodes) - only nodes with attributes
        space.getNodes().stream()
                .forEach(spaceNode -> {
                        GvNode gvNode = new GvNode(nodeId.apply(spaceNode));
                        stylers.forEach(s -> spaceNode.accept(s.visitorWith(gvNode)));
                        // Nodes that no styler gave attributes are omitted; Graphviz still draws
                        // them from the edges that name them.
                        if (gvNode.hasAttributes())
                            out.println(gvNode.toDot());
                });

        //Writes added label nodes
        labelNodes.stream()
                .filter(GvNode::hasAttributes)
                .map(GvObject::toDot)
                .forEach(out::println);
        
        out.println(gvGraph.dotEnd());
        // PrintWriter does not throw on write failures; checkError flushes the stream and reports
        // whether any failure occurred.
        if (out.checkError()) {
            throw new IOException("Failed to write the graph " + graphName);
        }
    }

    private Stream<GvEdge> splitEdgeAndAddLabel(List<GvNode> newNodes, GvEdge edge) {
        if (StringUtils.nonBlank(edge.getLabel())) {
            // Ids count up per writer (ln_1, ln_2 and so on) and are not reset between write
            // calls.
            String newNodeId = "ln_" + (++labelNodeId);
            GvNode newNode = new GvNode(newNodeId)
                    .label(edge.getLabel())
                    .shape(GvNode.Shape.oval)
                    .fillColor("#F0F0F0")
                    .style(GvNode.Style.filled);
            if (HighlightStyler.isHighlighted(edge))
                HighlightStyler.stylize(newNode);
            else
                newNode.color("none"); //remove border for non-highlighted label nodes
            newNodes.add(newNode);

            // An edge from A to B labelled L becomes A to ln_n without an arrowhead, plus ln_n to
            // B. Both copy the original attributes with the label cleared, so the arrow appears
            // only once, ending at B.
            GvEdge first = new GvEdge(edge.getFrom(), newNode.getId())
                    .duplicateAttributes(edge)
                    .label("")
                    .arrowhead(GvEdge.ArrowType.None);
            GvEdge second = new GvEdge(newNode.getId(), edge.getTo())
                    .duplicateAttributes(edge)
                    .label("");

            return Stream.of(first, second);
        }
        return Stream.of(edge);
    }

    private GvGraph getGvGraph() {
        GvGraph gvGraph = new GvGraph(graphName);
        // Setting ordering to out asks Graphviz to keep outgoing edges in the order written, which
        // here is the sorted label order.
        if (Main.options.get(Config.Keys.GRAPH_ORDER, String.class).equals("lexicographic"))
            gvGraph.ordering("out");
        return gvGraph;
    }

    private void memorizeLabel(GvEdge edge) {
        String edgeLabel = edge.getLabel();
        if (edgeLabel != null) {
            // The key is computed once per label. A label of the form "<...>" has its outer
            // brackets cut off and StringUtils.removeHtml applied to the rest; any other label is
            // its own key.
            labelMemorization.computeIfAbsent(edgeLabel, label -> label.startsWith("<") && label.endsWith(">") ? StringUtils.removeHtml(label.substring(1, label.length() - 1)) : label);
        }
    }
}
