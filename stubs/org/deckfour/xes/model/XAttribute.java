// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.model;

/**
 * An XES attribute: written as {@code <type key=".." value="..">}, with its own attributes nested inside.
 * {@code value} is null for lists and containers.
 */
public class XAttribute implements XAttributable {

    private final String type;
    private final String key;
    private final String value;
    private final XAttributeMap attributes = new XAttributeMap();

    public XAttribute(String type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    /** The XES element name: string, int, boolean, date, list or container. */
    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
