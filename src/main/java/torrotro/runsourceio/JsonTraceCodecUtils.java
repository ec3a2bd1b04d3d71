package torrotro.runsourceio;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.ComposableEventSet;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.JsEventSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.serialize.ScriptableInputStream;
import org.mozilla.javascript.serialize.ScriptableOutputStream;

import torrotro.Main;
import torrotro.bprogram.eventsets.AnyNamed;
import torrotro.util.JsonObjectComparator;

public class JsonTraceCodecUtils {

    /**
     * Serializes through the script engine's own JSON.stringify, so script values are encoded the
     * way a script would see them. The object is bound to the name "obj" used in the code string.
     */
    static public String getJsonUsingJavascript(Object object) {
        String code = "JSON.stringify(obj);";

        Map<String, Object> args = new HashMap<>();

        args.put("obj", object);

        Object eventJson = getJavaScriptObject(args, code);
        return eventJson.toString();
    }

    /**
     * Return the java script object result of a code which uses the specified
     * arguments passed.
     *
     * @param args The arguments to be passed to the script
     * @param code The code to be executed
     * @return The javascript object result returned from the
     * evaluateString(...)
     */
    static public Object getJavaScriptObject(Map<String, Object> args, String code) {
        // try-with-resources exits the Rhino context even when evaluation throws.
        try (Context context = BPjs.enterRhinoContext()) {
            // Each call gets a new sub-scope, so arguments bound here do not carry over into the
            // next call.
            Scriptable bpScope = BPjs.makeBPjsSubScope();

            // Each map key becomes a top-level variable, so the code string must refer to the
            // arguments by these exact names.
            args.forEach((key, val) -> bpScope.put(key, bpScope, val));

            return context.evaluateString(bpScope, code, "", 0, null);
        }
    }

    /**
     * This method takes a JSONObject representing an event and converts it to
     * a BEvent object that is customizable, deserializing the event data
     * according to the provided Scriptable scope.
     *
     * @param jsonEvt The JSONObject representation of the event.
     * @param scope   The Scriptable scope to use for deserializing the event, null is allowed.
     * @return A BEvent object based on the provided JSONObject event.
     * @throws ClassNotFoundException if the class specified in the JSON does not exist.
     * @throws IOException            if there is an IO error reading the JSON stream.
     */

    public static BEvent jsonToEvent(JSONObject jsonEvt, Scriptable scope) throws ClassNotFoundException, IOException {
        // A mapper is built per call because the deserializer holds this call's scope.
        final ObjectMapper mapper = new ObjectMapper();
        final SimpleModule simpleModule = new SimpleModule("d", Version.unknownVersion());

        final BEventDeserializer bEventDeserializer = new BEventDeserializer(scope);
        simpleModule.addDeserializer(BEvent.class, bEventDeserializer);

        mapper.registerModule(simpleModule);

        // JSON made by eventToJson can hold bean fields and a "class" key that the target type
        // does not map. Without this setting, readValue would fail on them.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // If the JSON carries no event class, the base class BEvent is used.
        Class<?> eventClass =
                jsonEvt.has("class") ?
                        Class.forName(jsonEvt.getString("class")) :
                        BEvent.class;
        // If "class" names a type that is not a BEvent, this cast throws ClassCastException.
        return (BEvent) mapper.readValue(jsonEvt.toString(), eventClass);
    }

    /**
     * Write a serializable object into json format.
     *
     * @param writer A JsonWriter object.
     * @param o      The object to be written.
     */
    public static void writeBPObject(JsonWriter writer, Object o) {
        try {
            // A value whose string form is "{none}" is written as JSON null. Note that toString()
            // runs on every non-null value before any type test.
            if (o == null || o.toString().equals("{none}"))
                writer.nullValue();
            else if (o instanceof String)
                writer.value((String) o);
            else if (o instanceof Double)
                writer.value((Double) o);
            else if (o instanceof Boolean)
                writer.value((Boolean) o);
            else if (o instanceof NativeObject)
                addNativeObject(writer, (NativeObject) o);
            else if (o instanceof NativeArray)
                addNativeArray(writer, (NativeArray) o);
            else if (o instanceof NativeSet)
                addNativeArray(writer, nativeSetToArray((NativeSet) o));
            else if (o instanceof JsEventSet)
                addJsEventSet(writer, (JsEventSet) o);
            else if (o instanceof ComposableEventSet)
                addComposableEventSet(writer, (ComposableEventSet) o);
            else if (o instanceof AnyNamed)
                addAnyNamed(writer, (AnyNamed) o);
            else if (o instanceof BEvent)
                addBEventObject(writer, (BEvent) o);
            else {
                writer.value(o.toString());
            }
        } catch (IOException e) {
            // Write failures are logged and not rethrown, so the caller continues and the output
            // may stop mid-structure.
            Main.log.error("Failed to write object: " + o).logError(e);
        }
    }

    /**
     * Add `ComposableEventSet` representation to json.
     *
     * @param writer             A JsonWriter object to use for writing the ComposableEventSet JSON object.
     * @param composableEventSet The ComposableEventSet instance to be added to the JSON object.
     * @throws IOException If an I/O error occurs while writing to the JsonWriter.
     */
    private static void addComposableEventSet(JsonWriter writer, ComposableEventSet composableEventSet) throws IOException {
        writer.beginObject();
        // getCanonicalName() is null for anonymous and local classes. The writer then emits null
        // for "class".
        writer.name("class").value(composableEventSet.getClass().getCanonicalName());
        // Only the string form of the set is kept, not its structure.
        writer.name("data").value(composableEventSet.toString());
        writer.endObject();
    }

    /**
     * Add `JsEventSet` representation to json.
     *
     * @param writer   A JsonWriter object to use for writing the JsEventSet JSON object.
     * @param jsEventSet The JsEventSet instance to be added to the JSON object.
     * @throws IOException If an I/O error occurs while writing to the JsonWriter.
     */
    private static void addJsEventSet(JsonWriter writer, JsEventSet jsEventSet) throws IOException {
        writer.beginObject();
        writer.name("class").value(jsEventSet.getClass().getCanonicalName());
        writer.name("name").value(jsEventSet.getName());
        // The predicate's JSON text is stored as a string value, so it is JSON nested inside a
        // JSON string.
        writer.name("predicate").value(getJsonUsingJavascript(jsEventSet.getPredicate()));
        writer.endObject();
    }

    /**
     * Add `NativeArray` representation to json.
     *
     * @param writer      A JsonWriter object to use for writing the JSON array.
     * @param nativeArray A NativeArray instance to be added to the JSON array.
     * @throws IOException If an I/O error occurs while writing to the JsonWriter.
     */
    private static void addNativeArray(JsonWriter writer, NativeArray nativeArray) throws IOException {
        writer.beginArray();
        // Only index ids are visited. Named properties set on the array are not written.
        nativeArray.getIndexIds()
                .stream()
                .map(nativeArray::get)
                .forEach(item -> writeBPObject(writer, item));
        writer.endArray();
    }

    /**
     * Add `AnyNamed` representation to json.
     *
     * @param writer    A JsonWriter object to use for writing the AnyNamed JSON object.
     * @param anyNamed  An AnyNamed instance to be added to the JSON object.
     * @throws IOException If an I/O error occurs while writing to the JsonWriter.
     */
    private static void addAnyNamed(JsonWriter writer, AnyNamed anyNamed) throws IOException {
        writer.beginObject();
        writer.name("class").value(anyNamed.getClass().getCanonicalName());
        writer.name("name").value(anyNamed.getName());
        writer.endObject();
    }

    /**
     * Add `NativeObject` representation to json.
     *
     * @param writer       A JsonWriter object to use for writing the JSON object.
     * @param nativeObject A NativeObject instance to be added to the JSON object.
     * @throws IOException If an I/O error occurs while writing to the JsonWriter.
     */
    private static void addNativeObject(JsonWriter writer, NativeObject nativeObject) throws IOException {
        writer.beginObject();

        nativeObject.entrySet()
                .stream()
                .forEach(entry -> {
                    // The lambda cannot throw the checked IOException, so each entry handles its
                    // own failure and the remaining entries are still written.
                    try {
                        writer.name(entry.getKey().toString());
                        writeBPObject(writer, entry.getValue());
                    } catch (IOException e) {
                        Main.log.error("Failed to write nativeObject: " + nativeObject).logError(e);
                    }
                });
        writer.endObject();
    }

    /**
     * Add `BEvent` representation to json.
     *
     * @param writer  A JsonWriter object to use for writing the BEvent JSON object.
     * @param bEvent  A BEvent instance to be added to the JSON object.
     * @throws IOException If an I/O error occurs while writing to the JsonWriter.
     */
    private static void addBEventObject(JsonWriter writer, BEvent bEvent) throws IOException {
        writer.beginObject(); // {
        writer.name("class").value(bEvent.getClass().getCanonicalName());
        writer.name("name").value(bEvent.getName());

        Object data = bEvent.getData();
        writer.name("data");
        // Data goes back through writeBPObject, so nested events, sets and script objects are
        // written recursively. Null data becomes JSON null.
        writeBPObject(writer, data);

        writer.endObject(); // }
    }

    /**
     * Convert BEvent to JSON object
     *
     * @param bEvent suspected event
     * @param scope  scope
     * @return JSON object
     */
    public static JSONObject eventToJson(BEvent bEvent, Scriptable scope) {
        JSONObject jsonObject;

        // An original BEvent with scriptable data gets only its name here
        if (isOriginalBEvent(bEvent)) {
            jsonObject = new JSONObject();
            jsonObject.put("name", bEvent.getName());
        } else {
            // Use default serialization for a better expressive object
            jsonObject = new JSONObject(bEvent);
            jsonObject.remove("dataField");
        }

        // This always replaces any bean-derived "data". Null data is stored as JSONObject.NULL, so
        // the key is still present.
        jsonObject.put("data", dataToJson(bEvent.getData(), scope));

        // "class" is written only for subclasses. jsonToEvent falls back to BEvent when the key is
        // absent, so the two match.
        if (!bEvent.getClass().equals(BEvent.class)) {
            jsonObject.put("class", bEvent.getClass().getCanonicalName());
        }

        return jsonObject;
    }

    /**
     * Check if the event belongs to the original BEvent class and has Scriptable data.
     *
     * @param bEvent suspected event
     * @return true if the event belongs to the original BEvent class
     */
    private static boolean isOriginalBEvent(BEvent bEvent) {
        // Names are compared rather than Class objects, so a BEvent loaded by another class loader
        // also matches. Subclass instances never match.
        if (bEvent.getClass().getName().equals(BEvent.class.getName()) && bEvent.getData()
                instanceof Scriptable) {
            return true;
        }
        return false;
    }

    /**
     * Convert BEvent's data field to JSON object
     *
     * @param data  all type data field
     * @param scope scope, if the data contains functions/closure it should be not null
     * @return JSON object (recursively)
     */
    public static Object dataToJson(Object data, Scriptable scope) {
        if (data == null) {
            return JSONObject.NULL;
        } else if (data instanceof String) {
            return data;
        } else if (data instanceof ConsString) {
            return data.toString();
        } else if (data instanceof Boolean) {
            return data;
        } else if (data instanceof Number) {
            return data;
        } else if (data instanceof NativeArray) {
            NativeArray arr = (NativeArray) data;
            return new JSONArray(
                    arr.getIndexIds().stream()
                            .map(arr::get)
                            .map(item -> dataToJson(item, scope))
                            .collect(Collectors.toList())
            );
        } else if (data instanceof NativeSet) {
            NativeSet ns = (NativeSet) data;
            NativeArray nativeArray = nativeSetToArray(ns);
            // Sort the array to ensure with the same event sequence will always produce the same output.
            Object[] nativeSetList = Arrays.stream(nativeArray.toArray())
                    .sorted(new JsonObjectComparator())
                    .map(item -> dataToJson(item, scope))
                    .toArray();

            return new JSONArray(nativeSetList);
        } else if (data instanceof NativeObject) {
            NativeObject no = (NativeObject) data;
            JSONObject out = new JSONObject();
            Arrays.stream(no.getIds()).forEach(id -> out.put(id.toString(), dataToJson(no.get(id), scope)));
            return out;
        } else if (data instanceof NativeFunction) {
            // Functions can only be serialized against a scope. Without one, conversion fails at
            // this point.
            if (scope == null) {
                throw new RuntimeException("Missing bp scope, Please contact Examplesoft.");
            }
            NativeFunction nativeFunction = (NativeFunction) data;
            JSONObject jsonObject = new JSONObject();
            String nativeFunctionBase64 = serializeBase64(nativeFunction, scope);
            // The function is stored as its class name plus a Base64 blob, which deserializeBase64
            // reads back with a matching scope.
            jsonObject.put("class", nativeFunction.getClass().getCanonicalName());
            jsonObject.put("object", nativeFunctionBase64);
            return jsonObject;
        } else if (data instanceof ScriptableObject) {
            ScriptableObject sob = (ScriptableObject) data;
            JSONObject out = new JSONObject();
            Arrays.stream(sob.getIds()).forEach(id -> out.put(id.toString(), dataToJson(sob.get(id), scope)));
            return out;
        } else if (data instanceof Object[]) {
            Object[] objArr = (Object[]) data;
            objArr = Arrays.stream(objArr)
                    .map(item -> dataToJson(item, scope))
                    .toArray();
            return new JSONArray(objArr);
        } else if (data instanceof Map) {
            Map<?, ?> mp = (Map<?, ?>) data;
            JSONObject out = new JSONObject();
            // Map keys become strings through toString(), so distinct keys with the same string
            // form collide.
            mp.forEach((k, v) -> out.put(k.toString(), dataToJson(v, scope)));
            return out;
        } else if (data instanceof List) {
            List<?> ls = (List<?>) data;
            return new JSONArray(ls.stream().map(item -> dataToJson(item, scope)).collect(Collectors.toList()));
        } else if (data instanceof Set) {
            Set<?> ls = (Set<?>) data;
            List<Object> list = ls.stream()
                    .map(item -> dataToJson(item, scope))
                    // Sort the array to ensure with the same event sequence will always produce the same output.
                    .sorted(new JsonObjectComparator())
                    .collect(Collectors.toList());
            return new JSONArray(list);
        }

        // Any other type is stored as its string form.
        return data.toString(); // fallback
    }

    /**
     * Convert a NativeSet object into a NativeArray object using JavaScript.
     *
     * @param ns The NativeSet object to be converted.
     * @return A NativeArray object representing the converted NativeSet object.
     */
    public static NativeArray nativeSetToArray(NativeSet ns) {
        // A JS Set is copied into an array in the set's iteration order, which is insertion order
        // for JS Sets.
        String code = ("const arr=[]; ns.forEach(e=>arr.push(e)); arr");
        try (Context curCtx = Context.enter()) {
            // ES6 is needed for const, arrow functions and Set.forEach.
            curCtx.setLanguageVersion(Context.VERSION_ES6);
            // A plain top-level scope is used, not the BPjs scope. The code needs only the bound
            // "ns".
            ImporterTopLevel importer = new ImporterTopLevel(curCtx);
            Scriptable tlScope = curCtx.initStandardObjects(importer);
            tlScope.put("ns", tlScope, ns);
            return (NativeArray) curCtx.evaluateString(tlScope, code, "", 1, null);
        }
    }

    /**
     * Serialize a ScriptableObject to Base64
     *
     * @return serialized object in Base64
     */
    public static String serializeBase64(ScriptableObject obj, Scriptable scope) {
        try {
            byte[] result;
            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                 ScriptableOutputStream outputStream = new ScriptableOutputStream(bytes, scope)) {
                outputStream.writeObject(obj);
                // The object stream buffers its output. Without flush, the byte array could be
                // incomplete.
                outputStream.flush();
                result = bytes.toByteArray();
            }
            return Base64.getEncoder().encodeToString(result);
        } catch (IOException ex) {
            // Wrapped as unchecked so dataToJson can call this from inside stream lambdas.
            throw new RuntimeException("IO exception serializing a object. Error message: " + ex.getMessage(), ex);
        }
    }

    /**
     * Deserialize a base64 encoded ScriptableObject
     *
     * @param encoded base64 representation of the object
     * @return decoded object
     */
    public static ScriptableObject deserializeBase64(String encoded, Scriptable scope) {
        try {
            // Input that is not valid Base64 throws IllegalArgumentException, which is not wrapped
            // below.
            byte[] bytes = Base64.getDecoder().decode(encoded);
            try (ScriptableInputStream inputStream = new ScriptableInputStream(new ByteArrayInputStream(bytes), scope)) {
                // A stream holding anything other than a ScriptableObject fails this cast with
                // ClassCastException.
                return (ScriptableObject) inputStream.readObject();
            }
        } catch (ClassNotFoundException | IOException ex) {
            throw new RuntimeException("Error reading a serialized object: " + ex.getMessage(), ex);
        }

    }

}
