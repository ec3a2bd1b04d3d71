package torrotro.runsourceio;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.std.StdDeserializer;
import org.codehaus.jackson.node.ArrayNode;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class is responsible for deserializing the data fields of a BEvent.
 * It uses mapToNativeObject and arrayToNativeArray to deserialize JsonNodes.
 *
 * @see JsonTraceCodecUtils
 */
class BEventDeserializer extends StdDeserializer {

    /**
     * Passed unchanged to JsonTraceCodecUtils.deserializeBase64 each time a function value is
     * rebuilt.
     */
    Scriptable scope;

    /**
     * @param scope The scope used when recreating native functions.
     */
    public BEventDeserializer(Scriptable scope) {
        // Registers this deserializer as the producer of BEvent instances.
        super(BEvent.class);
        this.scope = scope;
    }

    /**
     * @param jsonParser using Jackson, there is a hierarchical structure of nodes.
     *                   The serialized {@code BEvent} data is within a json node.
     * @return A new {@code BEvent} object containing the parsed data.
     * @throws IOException
     */
    @Override
    public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        //jsonParser.getCodec() the object that ultimately reads json content using tree nodes
        JsonNode jsonNode = jsonParser.getCodec().readTree(jsonParser);
        // Every event node must carry a name field, since get returns null when it is absent.
        String name = jsonNode.get("name").asText();
        JsonNode data = jsonNode.get("data");
        // One mapper per event, handed down the recursion so nested values are read with the same
        // settings.
        ObjectMapper mapper = new ObjectMapper()
                .enable(DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
                .disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);

        // Stays null when data is missing or is JSON null, so both cases give an event whose data
        // is null.
        Object dataValue = null;
        //check that data is present
        if ((data != null) && (!data.isNull())) {
            dataValue = deserializeData(data, mapper);
        }

        //return new event with name and data
        return new BEvent(name, dataValue);
    }

    /**
     * Checks the data type in the given json tree and deserializes accordingly
     *
     * @param data   Json tree containing a data node
     * @param mapper ObjectMapper to use when deserializing
     */
    private Object deserializeData(JsonNode data, ObjectMapper mapper) throws IOException {
        Object dataValue;
        // Arrays and function markers are container nodes too, so they must be tested before the
        // fallback to a plain object.
        if (data.isContainerNode()) { //Array/Node (i.e. an object/map or other basic js type)
            if (data.isArray()) {
                //continue traversal if array
                dataValue = arrayToNativeArray((ArrayNode) data, mapper);
            } else if (isNativeFunction(data)) {
                //if data is a function, deserialize it
                dataValue = getNativeFunction(data.get("object"));
            } else {
                //otherwise data must be a (JS)Object
                dataValue = mapToNativeObject(data, mapper);
            }
        } else if (data.isNumber()) { //numeric values are read as Double
            // Every JSON number becomes a Double, so an integer 3 comes back as 3.0, matching
            // JavaScript's single number type.
            dataValue = mapper.readValue(data, Double.class); //returns an instance of Double with the JSON data included.
        } else {
            // Strings, booleans and other scalars use the mapper's default binding.
            dataValue = mapper.readValue(data, Object.class); // returns an instance of Object with the JSON data included.
        }
        return dataValue;
    }

    /**
     * @param data A node containing a native function Base64 encoded
     * @return A native function recreated from the encoded form
     */
    private ScriptableObject getNativeFunction(JsonNode data) {
        // A function marker without an object field yields null data instead of failing.
        if (data != null) {
            //if we have a function, decode it and reassemble it
            return JsonTraceCodecUtils.deserializeBase64(data.asText(), scope);
        } else {
            return null;
        }
    }

    /**
     * Checks if a JsonNode is a NativeFunction
     *
     * @param data Json node to check
     * @return True if the JsonNode is a NativeFunction, false otherwise
     */
    private boolean isNativeFunction(JsonNode data) {
        // Only nodes whose class field names a NativeFunction subclass count as functions. An
        // unknown class name falls through to plain object handling.
        JsonNode classNode = data.get("class");
        try {
            //the class field is assumed to come from a trusted source
            if (classNode != null && NativeFunction.class.isAssignableFrom(Class.forName(classNode.asText())))
                return true;
            else
                return false;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Takes a Json node and returns a NativeObject
     *
     * @param map    Json node to convert into a NativeObject
     * @param mapper ObjectMapper to use when deserializing
     * @return NativeObject containing the json data
     */
    private NativeObject mapToNativeObject(JsonNode map, ObjectMapper mapper) throws IOException {
        NativeObject nativeObject = new NativeObject();

        Iterator<Map.Entry<String, JsonNode>> it = map.getFields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> ent = it.next();

            //deserialize object according to its type
            Object deserializedData = deserializeData(ent.getValue(), mapper);

            // Fields are put directly on the new object in the order the tree yields them. Each
            // value is converted recursively first.
            nativeObject.put(ent.getKey(), nativeObject, deserializedData);
        }
        return nativeObject;
    }

    /**
     * Takes a Json node and converts it into a NativeArray, calls deserialize on each member within the array.
     *
     * @param array  ArrayNode within a Json tree
     * @param mapper ObjectMapper to use when deserializing
     * @return NativeArray containing all the deserialized data
     */
    private NativeArray arrayToNativeArray(ArrayNode array, ObjectMapper mapper) throws IOException {
        // Sized up front. Each slot is filled recursively, so nested arrays become nested
        // NativeArrays and an empty array gives length 0.
        Object[] items = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JsonNode item = array.get(i);
            //deserialize object according to its type
            Object itemVal = deserializeData(item, mapper);

            //set the value of our item array at index i to the deserialized itemVal
            items[i] = itemVal;
        }
        return new NativeArray(items);
    }
}
