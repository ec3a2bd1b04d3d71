/*
 * Registers the selenium library under its name with its one script resource; getActuator returns
 * a new SeleniumActuator each time and passes it the run options.
 */
package torrotro.libraries.selenium;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Drives web browsers through Selenium WebDriver.
 */
public class SeleniumLibrary implements TorrotroLibrary {

    @Override
    public String getName() {
        return "selenium";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/selenium.js");
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new SeleniumActuator(runOptions));
    }

}
