/*
 * Registers the cli library under its name with its one script resource, and returns a new
 * CLIActuator on every getActuator call; the run options are not used.
 */
package torrotro.libraries.cli;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Runs command-line programs.
 */
public class CLILibrary implements TorrotroLibrary {

    @Override
    public String getName() {
        return "cli";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/cli.js");
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new CLIActuator());
    }

}
