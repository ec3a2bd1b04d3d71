package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionResult;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.mozilla.javascript.Context;

/**
 * Replays a trace: at each sync point the trace's next event is selected, whether a b-thread requests it
 * or not. When a b-thread requests an equal event, that instance is selected. Once the trace is used up,
 * nothing is selectable.
 */
public class PlaybackESS implements EventSelectionStrategy {

    private final List<BEvent> trace;
    /**
     * Index of the trace event to select next. Only select advances it.
     */
    private int nextIndex = 0;

    public PlaybackESS(List<BEvent> trace) {
        this.trace = trace;
    }

    @Override
    public Set<BEvent> selectableEvents(BProgramSyncSnapshot bpss) {
        // Once the trace is used up, nothing is selectable and select returns empty.
        if (nextIndex >= trace.size()) {
            return Set.of();
        }
        BEvent next = trace.get(nextIndex);
        try (Context cx = BPjs.enterRhinoContext()) {
            // A requested instance equal to the trace event is preferred over the trace's own
            // copy, so the b-thread gets the object it asked for. Null statements are skipped.
            return Set.of(bpss.getStatements().stream()
                    .filter(Objects::nonNull)
                    .<BEvent>flatMap(stmt -> stmt.getRequest().stream())
                    .filter(next::equals)
                    .findFirst().orElse(next));
        }
    }

    @Override
    public Optional<EventSelectionResult> select(BProgramSyncSnapshot bpss, Set<BEvent> selectableEvents) {
        if (selectableEvents.isEmpty()) {
            return Optional.empty();
        }
        // Each selection consumes one trace event. The set holds a single event, so its first
        // element is the one.
        nextIndex++;
        return Optional.of(new EventSelectionResult(selectableEvents.iterator().next()));
    }

}
