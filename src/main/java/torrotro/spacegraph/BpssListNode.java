package torrotro.spacegraph;

/**
 * A state space node standing for a list of synchronization snapshots merged into one state.
 *
 */
public class BpssListNode implements StateSpaceNode {

    @Override
    public void accept(Visitor visitor) {
        // Double dispatch to the visitor's BpssListNode overload.
        visitor.visit(this);
    }
}
