package torrotro.spacegraph;

/**
 * A node (a state) in a {@link BProgramStateSpace}.
 *
 */
public interface StateSpaceNode {

    /**
     * Visits the concrete kinds of state space nodes.
     */
    interface Visitor {
        /**
         * One overload per node kind. A new kind needs a new overload, which every visitor must
         * then implement.
         */
        void visit(BpssNode node);

        void visit(BpssListNode node);
    }

    void accept(Visitor visitor);
}
