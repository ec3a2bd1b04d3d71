// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.extension;

/** An XES extension: a named set of attributes whose keys start with {@code prefix:}, defined at {@code uri}. */
public class XExtension {

    private final String name;
    private final String prefix;
    /**
     * OpenXES types this as java.net.URI.
     */
    private final String uri;

    protected XExtension(String name, String prefix, String uri) {
        this.name = name;
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
