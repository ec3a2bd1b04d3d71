/*
 * An event set matching events by name alone, whatever their data. Equality and hashing depend
 * only on the name, so two instances built with the same name are equal.
 */
package torrotro.bprogram.eventsets;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

import java.util.Objects;

/**
 * An event set holding every event with a given name, whatever its data.
 */
public class AnyNamed implements EventSet {

    private final String name;

    public AnyNamed(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean contains(BEvent event) {
        // A null event is never contained.
        return event != null && name.equals(event.getName());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AnyNamed && name.equals(((AnyNamed) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(AnyNamed.class, name);
    }

}
