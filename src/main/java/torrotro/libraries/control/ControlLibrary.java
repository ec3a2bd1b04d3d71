/*
 * Registers the control library under its name with its one script resource, and returns a new
 * ControlActuator on every getActuator call without reading the run options.
 */
package torrotro.libraries.control;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Controls a test run (events with <code>lib: "Ctrl"</code>).
 */
public class ControlLibrary implements TorrotroLibrary {

    @Override
    public String getName() {
        return "control";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/control.js");
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new ControlActuator());
    }

}
