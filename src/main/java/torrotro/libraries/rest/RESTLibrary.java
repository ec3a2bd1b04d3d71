/*
 * Registers the rest library under its name with its one script resource and a new RESTActuator
 * per getActuator call, and offers a static check for whether an event belongs to it.
 */
package torrotro.libraries.rest;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Calls REST endpoints. Its events carry <code>lib: "REST"</code>.
 */
public class RESTLibrary implements TorrotroLibrary {

    private static final String LIB_TAG = "REST";

    @Override
    public String getName() {
        return "rest";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/rest.js");
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new RESTActuator());
    }

    /**
     * True only when the event's data is a Rhino NativeObject whose lib property, as a string,
     * equals REST exactly; the match is case-sensitive, so "rest" fails.
     */
    public static boolean isRestEvent(BEvent event) {
        Object data = event.getData();
        return data instanceof NativeObject && LIB_TAG.equals(String.valueOf(((NativeObject) data).get("lib")));
    }

}
