// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.factory;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/**
 * Creates the log elements. The {@code extension} arguments name the extension defining an attribute; XES
 * writes that only through the key's prefix, so they are not kept.
 */
public class XFactory {

    public XLog createLog() {
        return new XLog();
    }

    public XTrace createTrace() {
        return new XTrace();
    }

    public XEvent createEvent() {
        return new XEvent();
    }

    public XAttributeLiteral createAttributeLiteral(String key, String value, XExtension extension) {
        return new XAttributeLiteral(key, value);
    }

    /**
     * OpenXES returns an XAttributeBoolean here.
     */
    public XAttribute createAttributeBoolean(String key, boolean value, XExtension extension) {
        return new XAttribute("boolean", key, String.valueOf(value));
    }

    public XAttributeDiscrete createAttributeDiscrete(String key, long value, XExtension extension) {
        return new XAttributeDiscrete(key, value);
    }

    public XAttributeList createAttributeList(String key, XExtension extension) {
        return new XAttributeList(key);
    }

    public XAttributeContainer createAttributeContainer(String key, XExtension extension) {
        return new XAttributeContainer(key);
    }
}
