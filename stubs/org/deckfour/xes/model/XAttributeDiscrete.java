// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.model;

/** An integer attribute. */
public class XAttributeDiscrete extends XAttribute {

    public XAttributeDiscrete(String key, long value) {
        super("int", key, String.valueOf(value));
    }
}
