package torrotro.util;

import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;
import java.util.Optional;

import org.mozilla.javascript.RhinoException;

public class JsUtils {

    /**
     * Returns the name of the library if one exists.
     * @return Name of the library given in the event's data
     */
    public static Optional<String> getLibraryName(BEvent event) {
        // Only Map data with a String under "lib" yields a name; any other data gives empty.
        Object data = event.getData();
        if (data instanceof Map) {
            Map<String, Object> mapData = (Map<String, Object>) data;
            Object lib = mapData.get("lib");
            if (lib != null && lib instanceof String) {
                return Optional.of((String) lib);
            }
        }

        return Optional.empty();
    }

    public static boolean isJSException(Throwable ex) {
        // Walks the whole cause chain, so a Rhino or BPjs exception wrapped at any depth counts.
        while (ex != null) {
            if (ex instanceof RhinoException ||
                    ex instanceof BPjsException) {
                return true;
            }
            ex = ex.getCause();
        }
        return false;
    }

    /**
     * Surrounds a string with quote marks in the JS standard.
     *
     * @param string
     *            String to be rendered
     * @return [QUOTE] + [STRING] + [QUOTE]
     */
    public static String quotedJsString(String string) {
        // Null becomes the bare token undefined, without quotes.
        if ( string == null ) {
            return "undefined";
        } else {
            // Backslashes must be doubled first, or the ones added for quotes would be doubled
            // again. For example, a"b becomes "a\"b".
            final String cleanString = string
                    .replace("\\", "\\\\") // escape backslashes, before the quotes' escapes are added
                    .replaceAll("\"", "\\\\\"") // escape quotes
                    .replaceAll("[\n\r]", " ") // newlines are not valid in JS-literals.
            ;
            return "\"" + cleanString + "\"";
        }
    }
}
