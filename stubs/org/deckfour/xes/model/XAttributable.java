// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.model;

/** An element that carries attributes: a trace, an event or an attribute (nested attributes). */
public interface XAttributable {

    XAttributeMap getAttributes();
}
