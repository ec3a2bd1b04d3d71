/*
 * Writes a set of event runs as an XES event log: each run becomes a named trace, each event's
 * data map becomes XES attributes, and the log is serialized to XML. The path overload of
 * writeEnsemble opens the file through newOutputStream, which replaces any existing file, and then
 * hands the stream to the stream overload. Event data is converted recursively by
 * dataToXAttribute, which maps JavaScript and Java values to literal, boolean, list or container
 * attributes. The shared static factory creates every log, trace, event and attribute, and
 * createLog builds a fixed sample log with the same three extensions.
 */
package torrotro.runsourceio;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XOrganizationalExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.out.XesXmlSerializer;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.ScriptableObject;

import torrotro.TorrotroException;

public class XesEncoder {

    /**
     * Shared by every method in the class, so replacing it changes how all logs and attributes are
     * built.
     */
    public static XFactory factory = XFactoryRegistry.instance().currentDefault();

    static public void writeEnsemble(Path destination, Set<List<BEvent>> ensemble) throws TorrotroException {
        // The try-with-resources closes the buffered file stream after serialization. Any
        // IOException is rethrown as a TorrotroException that names the absolute path.
        try (OutputStream s = newOutputStream(destination)) {
            writeEnsemble(s, ensemble);
        } catch (IOException ex) {
            throw new TorrotroException("Error writing file " + destination.toAbsolutePath() + ": " + ex.getMessage(), ex);
        }
    }

    static public void writeEnsemble(OutputStream oStream, Set<List<BEvent>> ensemble)
            throws IOException {
        XLog log = factory.createLog();
        // add standard extensions
        log.getExtensions().add(XTimeExtension.instance());
        log.getExtensions().add(XConceptExtension.instance());
        log.getExtensions().add(XOrganizationalExtension.instance());

        // Traces are numbered in the set's iteration order, and the post-increment makes the first
        // one "Trace number 0".
        int count = 0;
        for (List<BEvent> run : ensemble) {

            XTrace trace = factory.createTrace();
            XConceptExtension.instance().assignName(trace, "Trace number " + count++);
            for (BEvent bEvent : run) {
                XEvent xEvent = factory.createEvent();

                XAttributeMap attributes = xEvent.getAttributes();
                // Event data is expected to be a map of attribute names to values
                Map<String, Object> data = (Map<String, Object>) bEvent.getData();
                // A null data map yields an event that carries only its name.
                if (data != null)
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        attributes.put(entry.getKey(), dataToXAttribute(entry.getKey(), entry.getValue()));
                    }

                // The name is assigned after the data attributes, so it overwrites a data entry
                // whose key is "concept:name".
                XConceptExtension.instance().assignName(xEvent, bEvent.getName());
                trace.add(xEvent);
            }
            log.add(trace);
        }

        XesXmlSerializer serializer = new XesXmlSerializer();
        serializer.serialize(log, oStream);
    }

    /**
     * Deletes any existing file and creates an empty one before opening it. The caller owns the
     * returned stream and must close it.
     */
    static public BufferedOutputStream newOutputStream(Path path) throws IOException {
        createLog();
        File f = path.toFile();
        if (f.exists()) {
            f.delete();
        }
        f.createNewFile();
        return new BufferedOutputStream(new FileOutputStream(f));
    }

    /**
     * Branch order matters because NativeArray and NativeSet are ScriptableObjects in Rhino and
     * must be caught before the generic ScriptableObject branch. Numbers have no branch of their
     * own and reach the string fallback, so 3.0 becomes the literal "3.0".
     */
    private static XAttribute dataToXAttribute(String key, Object data) {
        // A null value becomes the literal "null", which cannot be told apart from the string
        // "null".
        if (data == null) {
            data = "null";
        }

        if (data instanceof String) {
            return factory.createAttributeLiteral(key, (String) data, null);

        } else if (data instanceof Boolean) {
            return factory.createAttributeBoolean(key, (Boolean) data, null);

        } else if (data instanceof NativeArray) {
            XAttributeList attribute = factory.createAttributeList(key, null);
            int count = 0;
            // Elements are keyed by their position, so [a, b] gives the child keys "0" and "1".
            for (Object element : (NativeArray) data) {
                String elementKey = String.valueOf(count++);
                attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, element));
            }
            return attribute;

        } else if (data instanceof NativeSet) {
            NativeSet ns = (NativeSet) data;
            // Unlike the JSON encoder, the elements are not sorted, so they keep the order in
            // which the JavaScript forEach visits them.
            NativeArray nativeArray = JsonTraceCodecUtils.nativeSetToArray(ns);

            // Copying to Object[] sends the recursive call into the array branch, which produces
            // an indexed list.
            Object[] nativeSetList = Arrays.stream(nativeArray.toArray()).toArray();

            return dataToXAttribute(key, nativeSetList);

        } else if (data instanceof ScriptableObject) {
            XAttributeList attribute = factory.createAttributeList(key, null);
            ScriptableObject sob = (ScriptableObject) data;
            // Each property id is used both as the map key and as the child attribute's key.
            for (Object id : sob.getIds()) {
                attribute.getAttributes().put(id.toString(), dataToXAttribute(id.toString(), sob.get(id)));
            }
            return attribute;

        } else if (data instanceof Object[]) {
            XAttributeList attribute = factory.createAttributeList(key, null);
            Object[] array = (Object[]) data;
            for (int i = 0; i < array.length; i++) {
                String elementKey = String.valueOf(i);
                attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, array[i]));
            }
            return attribute;

        } else if (data instanceof Map) {
            Map<?, ?> mp = (Map<?, ?>) data;
            // Maps become containers keyed by the map's keys rather than lists keyed by index.
            XAttributeContainer attribute = factory.createAttributeContainer(key, null);
            mp.forEach((k, v) -> {
                attribute.getAttributes().put(k.toString(), dataToXAttribute(k.toString(), v));
            });
            return attribute;

        } else if (data instanceof List) {
            XAttributeList attribute = factory.createAttributeList(key, null);
            int count = 0;
            for (Object element : (List<?>) data) {
                String elementKey = String.valueOf(count++);
                attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, element));
            }
            return attribute;

        } else if (data instanceof Set) {
            // Indices follow the iteration order of the Java set.
            Object[] nativeSetList = Arrays.stream(((Set<?>) data).toArray()).toArray();

            return dataToXAttribute(key, nativeSetList);
        }

        // The recursive call always lands in the String branch, because null was replaced earlier.
        // For example, an Integer 5 becomes the literal "5".
        return dataToXAttribute(key, data.toString());
    }

    /** Create a XLog to dump.
     *
     * @return XLog with 3 traces each with 10 events.
     */
    static public XLog createLog() {
        // Builds three traces of ten events each. Every event has a literal x with a nested
        // attribute, a discrete y of 3, the name "myName" and the resource "myResource".
        XLog log = factory.createLog();

        // add standard extensions
        log.getExtensions().add(XTimeExtension.instance());
        log.getExtensions().add(XConceptExtension.instance());
        log.getExtensions().add(XOrganizationalExtension.instance());

        // add 3 traces to log
        for (int traceID = 0; traceID < 3; traceID++) {
            XTrace trace = factory.createTrace();
            XConceptExtension.instance().assignName(trace, "Trace number " + traceID);
            for (int eventID = 0; eventID < 10; eventID++) {
                XEvent event = factory.createEvent();

                // add a custom attribute with attribute
                XAttributeMap attributes = event.getAttributes();
                XAttributeLiteral x = factory.createAttributeLiteral("x", "abcdefg", null);
                attributes.put(x.getKey(), x);

                // Attributes can carry attributes of their own, and here "test" is attached
                // beneath x.
                x.getAttributes().put("test", factory.createAttributeLiteral("test", "subsub", null));
                XAttributeDiscrete y = factory.createAttributeDiscrete("y", 3L, null);
                attributes.put(y.getKey(), y);

                // set standard attributes
                XTimeExtension.instance().assignTimestamp(event, new Date(eventID * 10000));
                XConceptExtension.instance().assignName(event, "myName");
                XOrganizationalExtension.instance().assignResource(event, "myResource");

                trace.add(event);
            }
            log.add(trace);
        }

        return log;
    }
}
