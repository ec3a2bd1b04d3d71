package torrotro.analysis;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

import java.util.Optional;

import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;

/**
 * Builds the program's state-space graph as the verifier hands it traces. It never reports a
 * violation.
 */
public class StateSpaceMappingInspection implements ExecutionTraceInspection {

	private final BProgramStateSpace space = new BProgramStateSpace();

	@Override
	public String title() {
		return "StateSpaceMapper";
	}

	@Override
	public Optional<Violation> inspectTrace(ExecutionTrace aTrace) {

		final int stateCount = aTrace.getStateCount();
		final BProgramSyncSnapshot lastNode = aTrace.getLastState();
		final BpssNode bpssLastNode = BpssNode.getNode(lastNode);

		//Setting starting node
		if (stateCount == 1) {
			space.setStartNode(bpssLastNode);
		}

		//state space
		if (aTrace.isCyclic()) {
			// orElse evaluates its argument eagerly, so the first entry of the final cycle must
			// carry an event even when a last event is present.
			BEvent evt = aTrace.getLastEvent().orElse(aTrace.getFinalCycle().get(0).getEvent().get());
			// The closing edge runs from the last state back to the state where the cycle starts.
			ExecutionTrace.Entry dest = aTrace.getNodes().get(aTrace.getCycleToIndex());
			BpssNode bpssDestNode = BpssNode.getNode(dest.getState());
			StateSpaceEdge edge = BEventEdge.getEdge(bpssLastNode, evt, bpssDestNode);
			space.addEdge(edge);

		} else if (stateCount != 1) {
			// becuase we're working depth-first, single-state traces (or the last on the initial trace)
			// are the end of a branch without an event (because there's no event from the last state in
			// a trace, except in an eventual cycle)
			ExecutionTrace.Entry src = aTrace.getNodes().get(stateCount - 2);
			BpssNode bpssSrcNode = BpssNode.getNode(src.getState());
			StateSpaceEdge edge = BEventEdge.getEdge(bpssSrcNode, src.getEvent().get(), bpssLastNode);
			space.addEdge(edge);

		} else {
			// single-state trace will not have a transition with it, but its still not orphan
			space.addNode(bpssLastNode);
		}

		return Optional.empty(); // one way or an other, we don't find trace violations
	}

	public BProgramStateSpace getSpace() {
		return space;
	}

}
