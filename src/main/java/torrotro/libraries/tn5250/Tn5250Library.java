/*
 * Registers the tn5250 library under its name with its one script resource, and returns a new
 * Tn5250Actuator on every call; the actuator reads the bridge's URL from the run options it is
 * given.
 */
package torrotro.libraries.tn5250;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Drives IBM i (AS400) terminal sessions through the tn5250 terminal bridge.
 */
public class Tn5250Library implements TorrotroLibrary {

    @Override
    public String getName() {
        return "tn5250";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/tn5250.js");
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new Tn5250Actuator(runOptions));
    }

}
