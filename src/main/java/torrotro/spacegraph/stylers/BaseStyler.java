/*
 * Gives every graph its base look: a title label with the current timestamp, the rank direction, a
 * start node, and default node and edge attributes. style reads the start node id from the state
 * space through idOf, so the state space's start node should already be set. The node visitor
 * writes into the GvNode it is given, marking hot states with a double outline and invalid states
 * with a red hexagon labelled with the violation message.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.time.LocalDateTime;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.DateTimeUtils;
import torrotro.util.StringUtils;

/**
 * A styler of the base of graphs, of all origin.
 *
 */
public class BaseStyler implements Styler {

    private static final String BASE_EDGE_FONT = "Courier";
    private static final GvNode.Shape BASE_NODE_SHAPE = GvNode.Shape.point;
    private static final String BASE_NODE_COLOR = "#000000";
    private static final GvNode.Shape START_NODE_SHAPE = GvNode.Shape.circle;
    private static final String START_NODE_COLOR = "#338866";
    private static final String START_NODE_LABEL = "start";
    private static final String INVALID_NODE_COLOR = "red";
    private static final GvNode.Shape INVALID_NODE_SHAPE = GvNode.Shape.hexagon;
    private static final String HOT_NODE_COLOR = "#FF5454";
    private static final int HOT_NODE_PERIPHERIES = 2;

    private final BProgramStateSpace stateSpace;
    private final GvGraph.RankDir rankDir;

    /**
     * Construct the base styler of a graph in the given rank direction (which direction the nodes are ordered).
     *
     * @param stateSpace the state space whose graph is styled.
     * @param rankDir the direction the nodes are ordered on the screen.
     */
    public BaseStyler(BProgramStateSpace stateSpace, GvGraph.RankDir rankDir) {
        this.stateSpace = stateSpace;
        this.rankDir = rankDir;
    }

    @Override
    public void style(GvGraph graph) {
        graph.rankdir(rankDir).labelloc(GvGraph.LabelLoc.Top).label(getGraphTitle(graph.getName()));
        // The id comes from the state space's generated node id; if the graph already has a start
        // node, that one is kept and only restyled by the next line.
        graph.addStartNode(stateSpace.idOf(stateSpace.getStartNode()));

        graph.getStartNode().label(START_NODE_LABEL).shape(START_NODE_SHAPE).color(START_NODE_COLOR).fontColor(START_NODE_COLOR);
        graph.getDefaultNode().shape(BASE_NODE_SHAPE).color(BASE_NODE_COLOR);
        graph.getDefaultEdge().fontName(BASE_EDGE_FONT);
    }


    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode bpssNode) {
                BProgramSyncSnapshot bpss = bpssNode.getBpss();
                // A hot state gets two peripheries in the hot color.
                if(bpss.isHot()) {
                    nodeAttributes.color(HOT_NODE_COLOR).peripheries(HOT_NODE_PERIPHERIES);
                }
                // This check runs after the hot check, so a state that is both hot and invalid
                // ends up with the invalid color but keeps the two peripheries.
                if(!bpss.isStateValid()) {
                    SafetyViolationTag violationTag = bpss.getViolationTag();
                    // Falls back to a fixed message when the snapshot carries no violation tag.
                    String message = violationTag != null? violationTag.getMessage() : "Invalid State";
                    // The message is broken into lines at NODE_TEXT_MAX_WIDTH using newline
                    // separators, HTML-escaped, and wrapped in angle brackets so that it forms an
                    // HTML-like label.
                    nodeAttributes.color(INVALID_NODE_COLOR).fontColor(INVALID_NODE_COLOR).shape(INVALID_NODE_SHAPE)
                            .label("<"+ StringUtils.htmlSanitize(StringUtils.hyphenate(message, NODE_TEXT_MAX_WIDTH, "\n"), true) + ">");
                }
            }

            @Override
            public void visit(BpssListNode bpssListNode) {
                // List nodes are not supported, so visiting one always throws.
                throw new UnsupportedOperationException("missing implementation exception");
            }
        };
    }

    private String getGraphTitle(String title) {
        // Shows the title at 24pt with the current date and time below it at 15pt. The outer angle
        // brackets make this an HTML-like label, which GvGraph.dotStart passes through
        // sanitizeHtml instead of quoting.
        return String.format("<<font point-size='24'>%s</font> <font point-size='15'><br/>%s</font>>",
                StringUtils.htmlSanitize(title, true), DateTimeUtils.format(LocalDateTime.now()));
    }


}
