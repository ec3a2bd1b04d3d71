package torrotro.libraries;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;

/**
 * A library a model can summon (<code>//@provengo summon NAME</code>): JavaScript code loaded before the
 * user's code, and possibly an actuator that performs the library's events when tests run.
 */
public interface TorrotroLibrary {

    String getName();

    /**
     * @return classpath paths of the library's JavaScript code.
     */
    List<String> getCodeResources();

    /**
     * Prepares a freshly built b-program for this library, e.g. by putting values in its global scope.
     *
     * @param aBProg the b-program built with this library.
     */
    default void preProcess(TorrotroBProgram aBProg) {
    }

    /**
     * @param runOptions options of the current run.
     * @return the actuator performing this library's events, if the library has one.
     */
    Optional<Actuator> getActuator(RunOptions runOptions);

    /**
     * Forgets whatever the library kept from previously loaded projects.
     */
    default void reset() {
    }

    /**
     * Looks in the project for sources this library handles (e.g. files of its own format), and turns
     * them into build stages. These usually summon the library.
     *
     * @param runOptions options of the current run, locating the project's folders.
     * @return build stages to add to the user's sources; empty if the project holds none.
     * @throws IOException when the project's folders cannot be read.
     */
    default List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) throws IOException {
        // A library with no sources of its own adds nothing.
        return List.of();
    }

}
