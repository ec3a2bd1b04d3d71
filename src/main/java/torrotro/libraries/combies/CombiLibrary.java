/*
 * Registers the combi library under its name with its one script resource; getActuator always
 * returns an empty Optional, so no actuator of this library handles its events.
 */
package torrotro.libraries.combies;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Combinatorial modelling: its events carry <code>lib: "COMBI"</code>. It has no actuator.
 */
public class CombiLibrary implements TorrotroLibrary {

    @Override
    public String getName() {
        return "combi";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/combi.js");
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.empty();
    }

}
