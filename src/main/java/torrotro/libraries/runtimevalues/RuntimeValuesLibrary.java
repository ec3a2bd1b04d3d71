/*
 * Registers the runtime values library by giving its display name, the script resource loaded into
 * the program and the actuator that runs its events. It also supplies the test the actuator uses
 * to recognise its own events.
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class RuntimeValuesLibrary implements TorrotroLibrary {
    @Override
    public String getName() {
        return "Runtime Values";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/runtimeValues.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        // A new actuator is built on each call and run options are not used.
        return Optional.of(new RuntimeValueActuator());
    }

    public static boolean isRuntimeValuesEvent(BEvent event) {
        Object eventDataObject = event.getData();
        // An event counts only when its data is a script object whose lib property equals "RTV",
        // and any other data shape returns false.
        if (eventDataObject instanceof NativeObject) {
            NativeObject data = (NativeObject) event.getData();
            Object lib = data.get("lib");
            return "RTV".equals(lib);
        } else {
            return false;
        }
    }
}
