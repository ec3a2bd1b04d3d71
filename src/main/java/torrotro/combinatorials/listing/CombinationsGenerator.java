package torrotro.combinatorials.listing;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.bprogramio.BProgramSyncSnapshotCloner;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.StorageModificationStrategy;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import org.mozilla.javascript.Context;

import torrotro.bprogram.BpHelper;

/**
 * Lists the combinations a b-program produces. Walks the b-program's runs depth first, following the events
 * of the combi library (data {@code lib: "COMBI"}, {@code action}: start, set or done, {@code combi},
 * {@code field}, {@code value}): a combination holds the values set between its start and its done.
 * A set whose data has {@code expected: true} gives an expected value, any other set an input.
 * Each state is walked once for each set of combinations open in it, and each distinct combination
 * is written once, up to the maximal number of results.
 */
public class CombinationsGenerator {

	/** A point of the walk: the b-program's state and the combinations open in it, by combi name. */
	private record Visit(BProgramSyncSnapshot state, Map<String, Combination> open) {
	}

	/**
	 * Unbounded unless set. The walk stops once this many distinct combinations have been written.
	 */
	private int maxResults = Integer.MAX_VALUE;

	private CombinationWriter writer;

	/**
	 * Reset at each start. Counts only written combinations, not duplicates.
	 */
	private int resultCount;

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public void setWriter(CombinationWriter writer) {
		this.writer = writer;
	}

	public int getResultCount() {
		return resultCount;
	}

	/**
	 * Walks the b-program and writes the combinations it finds to the writer.
	 *
	 * @param bprog the b-program, not yet set up
	 * @throws InterruptedException when the b-program's execution is interrupted
	 */
	public void start(BProgram bprog) throws InterruptedException {
		resultCount = 0;
		// Combinations already written, so one reached along several paths is written once.
		Set<Combination> found = new HashSet<>();
		// A state is walked again when it is reached with different open combinations, since those
		// can lead to different results.
		Set<Visit> visited = new HashSet<>();
		Deque<Visit> stack = new ArrayDeque<>();
		EventSelectionStrategy ess = bprog.getEventSelectionStrategy();
		StorageModificationStrategy storage = bprog.getStorageModificationStrategy();
		ExecutorService exec = BPjs.getExecutorServiceMaker().makeWithName("CombinationsGenerator");
		writer.start();
		try (Context cx = BPjs.enterRhinoContext()) {
			// The first visit has no combination open.
			stack.push(new Visit(bprog.setup().start(exec, storage), Map.of()));
			while (!stack.isEmpty() && resultCount < maxResults) {
				Visit visit = stack.pop();
				// States whose isStateValid is false are not expanded, and a visit already walked
				// is skipped.
				if (!visit.state().isStateValid() || !visited.add(visit)) {
					continue;
				}
				for (BEvent event : ess.selectableEvents(visit.state())) {
					// Each event works on its own copy of the open combinations, so sibling
					// branches do not see each other's changes.
					Map<String, Combination> open = new HashMap<>(visit.open());
					for (Combination done : apply(event, open)) {
						// The limit is checked again here, as one done event may complete several
						// combinations.
						if (resultCount < maxResults && found.add(done)) {
							writer.write(done);
							resultCount++;
						}
					}
					// The state is cloned before triggering, so it stays usable for the remaining
					// events of this loop.
					BProgramSyncSnapshot next = BProgramSyncSnapshotCloner.clone(visit.state())
							.triggerEvent(event, exec, List.of(), storage);
					// Pushed last and popped first, which makes the walk depth first.
					stack.push(new Visit(next, open));
				}
			}
		} finally {
			// The executor is shut down and the writer finished even when the walk is interrupted.
			exec.shutdown();
			writer.done();
		}
	}

	/**
	 * Applies a combi event to the open combinations. A start, set or done names its combination
	 * in {@code combi}; one that names none applies to every open combination.
	 *
	 * @return the combinations the event completes
	 */
	private static List<Combination> apply(BEvent event, Map<String, Combination> open) {
		// Events without map data, or whose lib is not COMBI, change nothing.
		Map<String, Object> data = BpHelper.getEventData(event).filter(d -> "COMBI".equals(d.get("lib"))).orElse(null);
		if (data == null) {
			return List.of();
		}
		Object combi = data.get("combi");
		List<String> targets = new ArrayList<>();
		// With no combi name, the event targets every open combination. A name that is not open
		// targets none.
		if (combi == null) {
			targets.addAll(open.keySet());
		} else if (open.containsKey(combi.toString())) {
			targets.add(combi.toString());
		}
		List<Combination> done = new ArrayList<>();
		switch (Objects.toString(data.get("action"), "")) {
			case "start":
				// Start ignores the targets. It opens the named combination empty and replaces any
				// open one of that name. A start without a name opens one under the empty name.
				open.put(Objects.toString(combi, ""), new Combination(Map.of(), Map.of()));
				break;
			case "set":
				targets.forEach(name -> open.put(name, withValue(open.get(name), data)));
				break;
			case "done":
				// Only open names are targets, so a done for a combination never started completes
				// nothing.
				targets.forEach(name -> done.add(open.remove(name)));
				break;
			// Other actions are ignored.
			default:
		}
		return done;
	}

	private static Combination withValue(Combination cmb, Map<String, Object> data) {
		// Copies, so the combination passed in stays unchanged.
		Map<String, Set<String>> inputs = new TreeMap<>(cmb.getInputs());
		Map<String, Set<String>> expected = new TreeMap<>(cmb.getExpected());
		// Only a Boolean true marks an expected value. The string "true" counts as an input.
		Map<String, Set<String>> target = Boolean.TRUE.equals(data.get("expected")) ? expected : inputs;
		// A missing field name files the value under the empty name.
		String field = Objects.toString(data.get("field"), "");
		Set<String> values = new TreeSet<>(target.getOrDefault(field, Set.of()));
		// Values of a field accumulate: setting it twice keeps both values, and repeats collapse.
		values.add(valueText(data.get("value")));
		target.put(field, values);
		return new Combination(inputs, expected);
	}

	/** JavaScript numbers arrive as doubles: whole ones are written without a fraction. */
	private static String valueText(Object value) {
		// For example, 3.0 gives "3" and 2.5 stays "2.5". Infinities are excluded. NaN fails the
		// equality and is written as is.
		if (value instanceof Double && !((Double) value).isInfinite() && (Double) value == Math.rint((Double) value)) {
			return Long.toString(((Double) value).longValue());
		}
		return Objects.toString(value, "");
	}

}
