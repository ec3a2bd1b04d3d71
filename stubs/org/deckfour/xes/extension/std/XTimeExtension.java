// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.extension.std;

import java.util.Date;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XAttribute;

/** The standard Time extension: when an event happened ({@code time:timestamp}). */
public class XTimeExtension extends XExtension {

    private static final XTimeExtension INSTANCE = new XTimeExtension();

    private XTimeExtension() {
        super("Time", "time", "http://www.xes-standard.org/time.xesext");
    }

    public static XTimeExtension instance() {
        return INSTANCE;
    }

    /** Sets the timestamp as an xs:dateTime in UTC. */
    public void assignTimestamp(XAttributable element, Date timestamp) {
        // OpenXES stores a timestamp attribute holding the Date itself.
        element.getAttributes().put("time:timestamp",
                new XAttribute("date", "time:timestamp", timestamp.toInstant().toString()));
    }
}
