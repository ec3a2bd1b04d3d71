// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.deckfour.xes.extension.XExtension;

/** A log: its traces, and the extensions its attribute keys use. */
public class XLog extends ArrayList<XTrace> {

    /**
     * OpenXES logs carry attributes too.
     */
    private final Set<XExtension> extensions = new LinkedHashSet<>();

    public Set<XExtension> getExtensions() {
        return extensions;
    }
}
