package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.function.Function;

/**
 * A directed edge (a transition) in a {@link BProgramStateSpace}.
 *
 */
public abstract class StateSpaceEdge {

    /**
     * Visits the concrete kinds of state space edges.
     */
    @FunctionalInterface
    public interface Visitor {
        /**
         * With a single method a lambda can serve as a visitor; a second edge kind would end that.
         */
        void visit(BEventEdge edge);
    }

    private final StateSpaceNode source;
    private final StateSpaceNode dest;

    /**
     * The source and destination are fixed at construction.
     */
    protected StateSpaceEdge(StateSpaceNode source, StateSpaceNode dest) {
        this.source = source;
        this.dest = dest;
    }

    public StateSpaceNode getSource() {
        return source;
    }

    public StateSpaceNode getDest() {
        return dest;
    }

    public abstract void accept(Visitor visitor);

    /**
     * @param predicate which events to keep
     * @return the events of this edge that pass {@code predicate}.
     */
    public abstract List<BEvent> filterEvents(Function<BEvent, Boolean> predicate);
}
