package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.SimpleEventSelectionStrategy;

import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * Selects, among the events that are requested and not blocked, one of those with the highest priority.
 * Priorities are given by the prioritizer; without one, all events have the same priority.
 */
public class PrioritizedEventsESS extends SimpleEventSelectionStrategy {

    private ToIntFunction<BEvent> prioritizer = e -> 0;

    public void setPrioritizer(ToIntFunction<BEvent> aPrioritizer) {
        prioritizer = aPrioritizer;
    }

    @Override
    public Set<BEvent> selectableEvents(BProgramSyncSnapshot bpss) {
        Set<BEvent> selectable = super.selectableEvents(bpss);
        if (selectable.size() < 2) {
            return selectable;
        }
        int top = selectable.stream().mapToInt(prioritizer).max().getAsInt();
        return selectable.stream()
                .filter(e -> prioritizer.applyAsInt(e) == top)
                .collect(Collectors.toSet());
    }

}
