package torrotro.spacegraph.graphviz;

import java.util.regex.Pattern;

/**
 * Makes strings safe for the places they take in dot code.
 *
 */
public class GVUtils {

    /**
     * Matches a dot name (letter or _ then word characters) or a numeral such as n1, -3.5, .5 or
     * 2. Anything else is quoted.
     */
    private static final Pattern PLAIN_ID = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*|-?(\\.[0-9]+|[0-9]+(\\.[0-9]*)?)");
    /**
     * Escapes an & that does not start an entity: "a & b" becomes "a &amp; b", while "&lt;" and
     * "&#38;" stay.
     */
    private static final Pattern LONE_AMPERSAND = Pattern.compile("&(?!#?[A-Za-z0-9]+;)");
    /**
     * Only a new line between text characters becomes <br/>, together with the blanks around it.
     * "a \n  b" becomes "a<br/>b", and a new line next to a tag is kept.
     */
    private static final Pattern TEXT_NEWLINE = Pattern.compile("(?<=[^>\\s])[ \\t]*\\r?\\n\\s*(?=[^<\\s])");

    /**
     * @return {@code str} escaped for use between double quotes: backslashes, quotes and new lines.
     */
    public static String sanitizeString(String str) {
        // Backslashes are doubled first, so those added for quotes are not doubled. \r\n is
        // replaced before \n and \r, so it becomes a single \n.
        return str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r\n", "\\n")
                .replace("\n", "\\n")
                .replace("\r", "\\n");
    }

    /**
     * @return {@code id} as a dot ID: as it is when it is a plain name or number, quoted otherwise.
     */
    public static String sanitizeId(String id) {
        // Trimmed before matching, so " a " and "a" give the same ID.
        String trimmed = id.trim();
        return PLAIN_ID.matcher(trimmed).matches() ? trimmed : "\"" + sanitizeString(trimmed) + "\"";
    }

    /**
     * @param html an HTML label, wrapped in {@code <...>}.
     * @return the label with its stray ampersands escaped, as dot's HTML parser wants them, and the
     *         new lines within its text turned into line breaks (dot ignores them in HTML).
     */
    public static String sanitizeHtml(String html) {
        String escaped = LONE_AMPERSAND.matcher(html).replaceAll("&amp;");
        return TEXT_NEWLINE.matcher(escaped).replaceAll("<br/>");
    }
}
