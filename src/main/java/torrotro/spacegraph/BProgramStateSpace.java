package torrotro.spacegraph;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * A data structure for holding a b-programs state-space. Basically a directed graph.
 *
 */
public class BProgramStateSpace {

    private final Map<StateSpaceNode, Set<StateSpaceEdge>> outEdges = new HashMap<>();
    private final Map<StateSpaceNode, Set<StateSpaceEdge>> inEdges = new HashMap<>();

    private final Map<StateSpaceNode, String> stateIDs = new HashMap<>();
    private final Map<Integer, Integer> hashCounts = new TreeMap<>();

    private StateSpaceNode startNode;

    /**
     * @return a set of all nodes in the state space.
     */
    public Set<StateSpaceNode> getNodes() {
        return stateIDs.keySet();
    }

    /**
     * @return the start node of this state space
     */
    public StateSpaceNode getStartNode() {
        return startNode;
    }

    /**
     * Sets the start node. It is added to the graph if it doesn't exist.
     * @param n the start node.
     */
    public void setStartNode(StateSpaceNode n) {
        startNode = addNode(n);
    }

    /**
     * @return the number of nodes in the graph.
     */
    public int getNodeCount() {
        return getNodes().size();
    }

    /**
     * @return the number of edges in the graph.
     */
    public int getEdgeCount() {
        return outEdges.values().stream().mapToInt(Set::size).sum();
    }

    /**
     * Looks up all edges starting at a node. The method will throw the exception {@link NoSuchElementException} if the node
     * does not exist.
     *
     * @param node Node from which outgoing edges are retrieved.
     * @return the edges leaving the node
     */
    public Set<StateSpaceEdge> getOutgoingEdges(StateSpaceNode node) {
        if(outEdges.containsKey(node)) {
            return outEdges.get(node);
        } else if(inEdges.containsKey(node)) {
            return Collections.emptySet();
        } else if(stateIDs.containsKey(node)) {
            return Collections.emptySet();
        } else {
            throw new NoSuchElementException("BProgramStateSpace missing node :" + node);
        }
    }
    public Set<StateSpaceEdge> getInEdges(StateSpaceNode node) {
        if(inEdges.containsKey(node)) {
            return inEdges.get(node);
        } else if(outEdges.containsKey(node)) {
            return Collections.emptySet();
        } else if(stateIDs.containsKey(node)) {
            return Collections.emptySet();
        } else {
            throw new NoSuchElementException("BProgramStateSpace missing node :" +node);
        }
    }

    /**
     * Add a edge to the state space intersection, updating in & out edges map.
     * Edges are uniquely defined by their event, post-state, & pre-state.
     *
     *
     * @param edge the edge to add
     */
    public void addEdge(StateSpaceEdge edge) {
        outEdges.computeIfAbsent(edge.getSource(), k -> new HashSet<>());
        outEdges.get(edge.getSource()).add(edge);
        addNode(edge.getSource());

        inEdges.computeIfAbsent(edge.getDest(), k -> new HashSet<>());
        inEdges.get(edge.getDest()).add(edge);
        addNode(edge.getDest());
    }

    /**
     * Check if the space edge exists in this state space.
     *
     * @param edge the edge to check.
     * @return true if the edge exists.
     */
    public boolean containEdge(StateSpaceEdge edge) {
        if(outEdges.containsKey(edge.getSource())) {
            return outEdges.get(edge.getSource()).contains(edge);
        }
        return false;
    }
    /**
     * Removes an edge from this state space.
     *
     * @return true if the edge was removed.
     */
    public boolean removeEdge(StateSpaceEdge edge) {
        boolean removed = false;
        if (outEdges.containsKey(edge.getSource()))
            removed = outEdges.get(edge.getSource()).remove(edge);

        if (inEdges.containsKey(edge.getDest()))
            removed |= inEdges.get(edge.getDest()).remove(edge);

        return removed;
    }

    /**
     * add a node to the graph.
     *
     * @param node a new node to be added
     * @return the node added or it's equivalent already in the graph structure.
     */

    public StateSpaceNode addNode(StateSpaceNode node) {
        stateIDs.computeIfAbsent(node, key -> {
            int hashKey = node.hashCode();
            int curCount = hashCounts.computeIfAbsent(hashKey, h -> 0);
            curCount++;
            hashCounts.put(hashKey, curCount);
            return "n" + Integer.toHexString(hashKey) + "_" + Integer.toString(curCount);
        });

        return stateIDs.keySet().stream().filter(n -> n.equals(node))
                .findFirst().get();
    }

    /**
     * Returns true of equal node is already in the state space.
     *
     * @return true if state exists in the state space
     */
    public boolean containNode(StateSpaceNode node) {
        return stateIDs.containsKey(node);
    }

    /**
     * Removes a node from the graph.
     *
     * @return true if the node was removed
     */
    public boolean removeNode(StateSpaceNode node) {
        if (!containNode(node)) return false;

        // iterate over copies, since removeEdge modifies these sets
        if (outEdges.containsKey(node))
            new HashSet<>(outEdges.get(node)).forEach(this::removeEdge);

        if (inEdges.containsKey(node))
            new HashSet<>(inEdges.get(node)).forEach(this::removeEdge);

        inEdges.remove(node);
        outEdges.remove(node);
        stateIDs.remove(node);

        return true;
    }

    public String idOf(StateSpaceNode aNode) {
        return stateIDs.get(aNode);
    }
}
