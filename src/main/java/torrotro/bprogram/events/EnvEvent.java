package torrotro.bprogram.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

/**
 * An event coming from the environment of the system under test, rather than an action of the test.
 * Such events get the lowest selection priority.
 */
public class EnvEvent extends BEvent {

    /**
     * Same name and data rules as BEvent. Only the type differs.
     */
    public EnvEvent(String name) {
        super(name);
    }

    public EnvEvent(String name, Object data) {
        super(name, data);
    }

}
