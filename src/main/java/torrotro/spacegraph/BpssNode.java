package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

/**
 * A state space node standing for a single b-program synchronization snapshot.
 * Two nodes are equal when their snapshots are.
 *
 */
public class BpssNode implements StateSpaceNode {

    private final BProgramSyncSnapshot bpss;

    private BpssNode(BProgramSyncSnapshot bpss) {
        this.bpss = bpss;
    }

    /**
     * Returns a new node on each call. Nodes for equal snapshots are equal, so compare them with
     * equals, not ==.
     */
    public static BpssNode getNode(BProgramSyncSnapshot bpss) {
        return new BpssNode(bpss);
    }

    public BProgramSyncSnapshot getBpss() {
        return bpss;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check keeps a subclass instance from ever equalling a BpssNode.
        if (o == null || getClass() != o.getClass()) return false;
        return bpss.equals(((BpssNode) o).bpss);
    }

    @Override
    public int hashCode() {
        // The hash agrees with equals, since both delegate to the snapshot.
        return bpss.hashCode();
    }
}
