// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XAttributeLiteral;

/** The standard Organizational extension: who performed an event ({@code org:resource}). */
public class XOrganizationalExtension extends XExtension {

    private static final XOrganizationalExtension INSTANCE = new XOrganizationalExtension();

    private XOrganizationalExtension() {
        super("Organizational", "org", "http://www.xes-standard.org/org.xesext");
    }

    public static XOrganizationalExtension instance() {
        return INSTANCE;
    }

    public void assignResource(XAttributable element, String resource) {
        // OpenXES also links the attribute to this extension.
        element.getAttributes().put("org:resource", new XAttributeLiteral("org:resource", resource));
    }
}
