/*
 * Runs CLI events chosen by the b-program by passing them to CLIEvent.execute and returning its
 * summary; any other event gives an empty Optional, and clean has nothing to release.
 */
package torrotro.libraries.cli;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.libraries.cli.events.CLIEvent;
import torrotro.reports.ActuationSummary;

public class CLIActuator implements Actuator{
	
	@Override
	public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
		if (event instanceof CLIEvent) {
			return Optional.of(((CLIEvent) event).execute());
		} else {
			return Optional.empty();
		}
	}
	
	@Override
	public void clean() {}
}
