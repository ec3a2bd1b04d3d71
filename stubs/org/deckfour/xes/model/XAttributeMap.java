// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.model;

import java.util.LinkedHashMap;

/** Attributes by key, in insertion order. */
public class XAttributeMap extends LinkedHashMap<String, XAttribute> {
}
