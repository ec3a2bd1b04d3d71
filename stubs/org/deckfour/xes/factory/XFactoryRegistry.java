// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.factory;

/** Holds the factory in use; there is only one. */
public class XFactoryRegistry {

    private static final XFactoryRegistry INSTANCE = new XFactoryRegistry();

    /**
     * OpenXES lets other factories be registered.
     */
    private final XFactory currentDefault = new XFactory();

    public static XFactoryRegistry instance() {
        return INSTANCE;
    }

    public XFactory currentDefault() {
        return currentDefault;
    }
}
