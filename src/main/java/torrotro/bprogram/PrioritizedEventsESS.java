package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.SimpleEventSelectionStrategy;

import torrotro.Main;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * Selects, among the events that are requested and not blocked, one of those with the highest priority.
 * Priorities are given by the prioritizer; without one, all events have the same priority.
 */
public class PrioritizedEventsESS extends SimpleEventSelectionStrategy {

    /**
     * By default every event ranks 0, so all selectable events stay.
     */
    private ToIntFunction<BEvent> prioritizer = e -> 0;

    /** Seeded from {@link Main#rndGen}, so that the same random seed gives the same runs. */
    public PrioritizedEventsESS() {
        super(Main.rndGen.nextLong());
    }

    public void setPrioritizer(ToIntFunction<BEvent> aPrioritizer) {
        prioritizer = aPrioritizer;
    }

    @Override
    public Set<BEvent> selectableEvents(BProgramSyncSnapshot bpss) {
        Set<BEvent> selectable = super.selectableEvents(bpss);
        // Zero or one events need no ranking.
        if (selectable.size() < 2) {
            return selectable;
        }
        // getAsInt cannot fail here, because the set holds at least two events.
        int top = selectable.stream().mapToInt(prioritizer).max().getAsInt();
        // Several events may share the top priority, and all of them stay selectable.
        return selectable.stream()
                .filter(e -> prioritizer.applyAsInt(e) == top)
                .sorted() // in a fixed order, so that the seeded choice among them is repeatable
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

}
