/*
 * Converts between JSON text and suites of event traces, where a suite is a JSON array whose
 * elements are arrays of event objects. decode reads the whole source, parses it with org.json and
 * turns each event object into a BEvent through JsonTraceCodecUtils.jsonToEvent with the stored
 * scope. encode goes the other way with a Gson JsonWriter, converting each event through
 * eventToJson inside a Rhino context. getJsonEvents and writeJsonEvents use the same nesting but
 * keep events as JSON objects. The Path overloads open the file and wrap I/O failures in
 * TorrotroException.
 */
package torrotro.runsourceio;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import torrotro.TorrotroException;
import torrotro.util.EquialiableJsonObject;

/**
 * A class for encoding and decoding {@code List<List<BEvent>>} objects.
 */
public class JsonTraceCodec {
    /**
     * Passed to every event conversion; it is null when the codec comes from the no-argument
     * factory.
     */
    Scriptable scope;

    private JsonTraceCodec(Scriptable scope) {
        this.scope = scope;
    }

    public static JsonTraceCodec getJsonTraceCodec(Scriptable scope) {
        return new JsonTraceCodec(scope);
    }

    public static JsonTraceCodec getJsonTraceCodec() {
        return new JsonTraceCodec(null);
    }

    /**
     * @param reader reader positioned at the beginning of a json data source
     */
    public List<List<BEvent>> decode(BufferedReader reader) throws IOException, ClassNotFoundException {
        // The whole reader is read into one string before parsing, so the full suite must fit in
        // memory; a top-level value that is not an array makes the JSONArray constructor throw.
        JSONArray jsonSuite = new JSONArray(IOUtils.toString(reader));
        List<List<BEvent>> suite = new ArrayList<>();

        for (int i = 0; i < jsonSuite.length(); i++) {
            LinkedList<BEvent> test = new LinkedList<>();
            // getJSONArray throws if a suite element is not an array, and getJSONObject below does
            // the same for an event that is not an object.
            JSONArray jsonTest = jsonSuite.getJSONArray(i);

            //convert all json objects as BEvents
            for (int j = 0; j < jsonTest.length(); j++) {
                JSONObject jsonEvent = jsonTest.getJSONObject(j);
                test.add(JsonTraceCodecUtils.jsonToEvent(jsonEvent, scope));
            }
            suite.add(test);
        }

        return suite;
    }

    /**
     * @param path a {@code Path} leading to the data source
     */
    public List<List<BEvent>> decode(Path path)
            throws TorrotroException {
        // NoSuchFileException and AccessDeniedException are both IOException subclasses, so their
        // handlers must come before the general IOException one to get their own messages.
        try (BufferedReader br = Files.newBufferedReader(path)) {
            return decode(br);
        } catch (NoSuchFileException fnfe) {
            throw new TorrotroException("Path does not exist: " + path.toAbsolutePath(), fnfe);
        } catch (AccessDeniedException ade) {
            throw new TorrotroException("Access denied for this file: " + path.toAbsolutePath(), ade);
        } catch (IOException ex) {
            throw new TorrotroException("Error reading file: " + ex.getMessage(), ex);
        } catch (ClassNotFoundException cnfe) {
            // A ClassNotFoundException raised while decoding events is reported as a corrupted
            // file.
            throw new TorrotroException("Corrupted run source file: " + path.toAbsolutePath());
        }
    }

    /**
     * @param destination The path the writer will write to
     * @param ensemble    A list of Lists containing the events for the current test.
     */
    public void encode(Path destination, Iterable<List<BEvent>> ensemble) throws TorrotroException {
        try (BufferedWriter bw = Files.newBufferedWriter(destination)) {
            encode(bw, ensemble);
        } catch (IOException | UncheckedIOException ex) {
            throw new TorrotroException("Error writing file " + destination.toAbsolutePath() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * @param bw       BufferedWriter to write to file
     * @param ensemble {@code Iterable} containing test streams
     * @throws IOException If there is an error with {@code bw.write}
     * @see BufferedWriter#write
     */
    public void encode(BufferedWriter bw, Iterable<List<BEvent>> ensemble) throws IOException {
        // Closing the JsonWriter at the end of this block also closes bw.
        try (JsonWriter jsonWriter = new JsonWriter(bw)) {
            jsonWriter.beginArray();
            // forEach takes a lambda that cannot throw checked exceptions, so an IOException is
            // rethrown unchecked with the trace's events listed in the message.
            ensemble.forEach(trace -> {
                try {
                    // A Rhino context is entered per trace and closed after it, and every
                    // eventToJson call for that trace runs while it is entered.
                    try (Context context = BPjs.enterRhinoContext()) {
                        jsonWriter.beginArray();
                        for (BEvent bEvent : trace) {
                            // jsonValue writes the string as raw, already-serialized JSON, so the
                            // event appears as an object rather than a quoted string.
                            jsonWriter.jsonValue(JsonTraceCodecUtils.eventToJson(bEvent, scope).toString());
                        }
                        jsonWriter.endArray();
                    }
                } catch (IOException ex) {
                    throw new UncheckedIOException("Failed to write Array to json: "
                            + trace.stream().map(Object::toString).collect(Collectors.joining(", ")), ex);
                }
            });
            jsonWriter.endArray();
        }
    }

    /**
     * @param path a {@code Path} leading to the data source
     * @return a Set of Lists of EquialiableJsonObject instances
     */
    public static Set<List<EquialiableJsonObject>> getJsonEvents(Path path) throws TorrotroException {
        try (BufferedReader br = Files.newBufferedReader(path)) {
            return getJsonEvents(br);
        } catch (IOException ex) {
            throw new TorrotroException("Error reading file " + path.toAbsolutePath() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * @param reader reader positioned at the beginning of a json data source
     */
    public static Set<List<EquialiableJsonObject>> getJsonEvents(BufferedReader reader)
            throws IOException {
        JSONArray jsonSuite = new JSONArray(IOUtils.toString(reader));
        // Traces are gathered in a HashSet, so traces whose lists compare equal collapse into one
        // entry and the file's order of traces is not kept; for example, a suite holding the same
        // trace twice yields a set of size one.
        Set<List<EquialiableJsonObject>> suite = new HashSet<>();

        for (int i = 0; i < jsonSuite.length(); i++) {
            LinkedList<EquialiableJsonObject> test = new LinkedList<>();
            JSONArray jsonTest = jsonSuite.getJSONArray(i);
            for (int j = 0; j < jsonTest.length(); j++) {
                test.add(new EquialiableJsonObject(jsonTest.getJSONObject(j)));
            }
            suite.add(test);
        }
        return suite;
    }

    public void writeJsonEvents(Path destination, Iterable<List<? extends JSONObject>> ensemble) throws TorrotroException {
        try (BufferedWriter bw = Files.newBufferedWriter(destination)) {
            writeJsonEvents(bw, ensemble);
        } catch (IOException | UncheckedIOException ex) {
            throw new TorrotroException("Error writing file " + destination.toAbsolutePath() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes the same nested-array layout as encode, but each event is already a JSONObject and is
     * written as its toString output.
     */
    public void writeJsonEvents(BufferedWriter bw, Iterable<List<? extends JSONObject>> ensemble) throws IOException {
        try (JsonWriter jsonWriter = new JsonWriter(bw)) {
            jsonWriter.beginArray();
            ensemble.forEach(trace -> {
                try {
                    jsonWriter.beginArray();
                    try (Context context = BPjs.enterRhinoContext()) {
                        for (JSONObject bEvent : trace) {
                            jsonWriter.jsonValue(bEvent.toString());
                        }
                    }
                    jsonWriter.endArray();
                } catch (IOException ex) {
                    throw new UncheckedIOException("Failed to write Array to json: "
                            + trace.stream().map(Object::toString).collect(Collectors.joining(", ")), ex);
                }
            });
            jsonWriter.endArray();
        }
    }
}
