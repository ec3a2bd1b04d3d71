// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.model;

/** An ordered list attribute; its elements are its attributes, written inside {@code <values>}. */
public class XAttributeList extends XAttribute {

    public XAttributeList(String key) {
        super("list", key, null);
    }
}
