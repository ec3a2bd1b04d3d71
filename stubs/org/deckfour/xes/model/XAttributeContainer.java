// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.model;

/** A container attribute, grouping its attributes by key. */
public class XAttributeContainer extends XAttribute {

    public XAttributeContainer(String key) {
        super("container", key, null);
    }
}
