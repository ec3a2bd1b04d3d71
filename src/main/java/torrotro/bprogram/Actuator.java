package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;

public interface Actuator {

    /**
     * The default setup does nothing and reports success. Override it only when actuation needs
     * preparation from the run options.
     */
    default Optional<ActuationSummary> setup(RunOptions runOptions) {
        return Optional.of(ActuationSummary.ok());
    }

    /**
     * Actuates the provided event.
     * 
     * @param bprog The program the event belongs to.
     * @param queryEvent The event to actuate.
     * @return An optional summary of the result of the actuation, or an empty Optional if no summary is provided.
     */
    Optional<ActuationSummary> actuate(BProgram bprog, BEvent queryEvent);

    void clean();
    
}
