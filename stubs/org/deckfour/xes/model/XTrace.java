// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.model;

import java.util.ArrayList;

/** A trace: the events of one run, in order. */
public class XTrace extends ArrayList<XEvent> implements XAttributable {

    private final XAttributeMap attributes = new XAttributeMap();

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
