/*
 * Represents a state-space edge labelled by one BEvent, and interns events so that edges built
 * through getEdge share a single instance for each group of equal events. Two edges are equal when
 * they are of the same class and their source, event and destination are equal.
 */
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A {@link BEvent} edge in the {@link BProgramStateSpace}.
 *
 */
public class BEventEdge extends StateSpaceEdge {

    private final BEvent bEvent;
    /**
     * Maps each event to a weak reference to the first equal event seen; both key and value are
     * weak, so an entry does not keep its event alive.
     */
    private static final WeakHashMap<BEvent, WeakReference<BEvent>> eventCanon = new WeakHashMap<>();

    private BEventEdge(StateSpaceNode source, BEvent bEvent, StateSpaceNode dest) {
        super(source, dest);
        this.bEvent = bEvent;
    }

    /**
     * The constructor is private, so this is the only way to build an edge, and it always stores
     * the canonical event.
     */
    public static BEventEdge getEdge(StateSpaceNode source, BEvent bEvent, StateSpaceNode dest) {
        return new BEventEdge(source, getCanonEvent(bEvent), dest);
    }
    public static BEvent getCanonEvent(BEvent bEvent) {
        // The first call stores the argument itself, so later equal events resolve to that first
        // instance; if the reference has already been cleared, the argument is returned instead.
        BEvent canon = eventCanon.computeIfAbsent(bEvent, WeakReference::new).get();
        return canon != null ? canon : bEvent;
    }

    public BEvent getBEvent() {
        return bEvent;
    }

    @Override
    public void accept(StateSpaceEdge.Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<BEvent> filterEvents(Function<BEvent, Boolean> predicate) {
        // Yields a list holding either this edge's single event or nothing, depending on the
        // predicate.
        return Stream.of(bEvent).filter(predicate::apply).collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        BEventEdge that = (BEventEdge) o;

        if(getSource().equals(that.getSource()) && getBEvent().equals(that.getBEvent()) && getDest().equals(that.getDest())) return true;

        return false;
    }

    @Override
    public int hashCode() {
        int result = getSource() != null ? getSource().hashCode() : 0;
        result = 31 * result + (getDest() != null ? getDest().hashCode() : 0);
        result = 31 * result + (bEvent != null ? bEvent.hashCode() : 0);
        return result;
    }
}
