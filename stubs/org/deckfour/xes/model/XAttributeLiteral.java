// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.model;

/** A string attribute. */
public class XAttributeLiteral extends XAttribute {

    public XAttributeLiteral(String key, String value) {
        super("string", key, value);
    }
}
