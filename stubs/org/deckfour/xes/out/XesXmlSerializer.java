// Stand-in: a small replacement of OpenXES (org.deckfour.xes), which no package registry serves;
// only the members XesEncoder calls.
package org.deckfour.xes.out;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/** Writes a log as XES XML (IEEE 1849-2016). */
public class XesXmlSerializer {

    /** Writes {@code log} to {@code out} in UTF-8; flushes but leaves the stream open. */
    public void serialize(XLog log, OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        w.write("<log xes.version=\"1849-2016\" xes.features=\"nested-attributes\" xmlns=\"http://www.xes-standard.org/\">\n");
        for (XExtension ext : log.getExtensions()) {
            w.write("\t<extension name=\"" + escape(ext.getName()) + "\" prefix=\"" + escape(ext.getPrefix())
                    + "\" uri=\"" + escape(ext.getUri()) + "\"/>\n");
        }
        // Traces follow the extensions directly here. The OpenXES serializer writes global
        // attributes, classifiers and the log's own attributes before the traces, but this stub
        // writes none of them.
        for (XTrace trace : log) {
            w.write("\t<trace>\n");
            writeAttributes(w, trace.getAttributes(), "\t\t");
            for (XEvent event : trace) {
                w.write("\t\t<event>\n");
                writeAttributes(w, event.getAttributes(), "\t\t\t");
                w.write("\t\t</event>\n");
            }
            w.write("\t</trace>\n");
        }
        w.write("</log>\n");
        w.flush();
    }

    private void writeAttributes(Writer w, XAttributeMap attributes, String indent) throws IOException {
        for (XAttribute a : attributes.values()) {
            w.write(indent + "<" + a.getType() + " key=\"" + escape(a.getKey()) + "\"");
            if (a.getValue() != null) {
                w.write(" value=\"" + escape(a.getValue()) + "\"");
            }
            boolean list = a.getType().equals("list");
            if (!list && a.getAttributes().isEmpty()) {
                w.write("/>\n");
                continue;
            }
            w.write(">\n");
            if (list) {
                w.write(indent + "\t<values>\n");
                writeAttributes(w, a.getAttributes(), indent + "\t\t");
                w.write(indent + "\t</values>\n");
            } else {
                writeAttributes(w, a.getAttributes(), indent + "\t");
            }
            w.write(indent + "</" + a.getType() + ">\n");
        }
    }

    /** Escapes text for an XML attribute value; drops control characters XML 1.0 cannot hold. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\n' -> b.append("&#10;");
                case '\r' -> b.append("&#13;");
                case '\t' -> b.append("&#9;");
                default -> {
                    if (c >= 0x20) {
                        b.append(c);
                    }
                }
            }
        }
        return b.toString();
    }
}
