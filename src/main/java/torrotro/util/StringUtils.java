/*
 * String helpers for blank tests, wrapping text to a width, printing maps and lists, HTML escaping
 * and stripping, and identifier-safe names. hyphenate splits text on newlines and passes each line
 * to hyphenateLine. hyphenateLine ends a line before whitespace or after a hyphenatable character,
 * and forces a hyphenated cut when no such point lies in the back half of the width.
 */
package torrotro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

public class StringUtils {
    /**
     * This fraction of the width bounds how far back a break is sought, so each wrapped line keeps
     * at least half the width.
     */
    private static final float HYPHENATION_THRESHOLD = 0.5f;

    public static boolean nonBlank(String s){
        if(s==null) return false;
        return !s.isBlank();
    }
    public static boolean isBlank(String s){
        return s==null || s.isBlank();
    }
    public static String hyphenate(String src, int width, String newLine) {
        return String.join(newLine, hyphenate(src, width));
    }

    public static List<String> hyphenate(String src, int width) {
        // Text that fits as a whole comes back as one element, neither split on newlines nor
        // trimmed; "a\nb" at width 10 stays one element.
        if (src.length() <= width) return List.of(src);

        List<String> initialList = List.of(src.split("\n"));

        return initialList.stream().flatMap(line -> hyphenateLine(line, width)).collect(Collectors.toList());
    }

    /**
     * Characters after which a line may end.
     */
    private static final Set<Character> HYPHENATABLES = Set.of('-', '=', '!', ',', '/', ')', ']', '>', '*');

    private static Stream<String> hyphenateLine(String in, int width) {
        in = in.trim();
        if (in.length() <= width)
            return Stream.of(in);
        List<String> lines = new ArrayList<>();
        char[] chars = in.toCharArray();

        int curLineStart = 0;
        // For example, width 10 gives a threshold of 5.
        int hyphenThreshold = (int) (width * HYPHENATION_THRESHOLD);
        int breakPoint;
        int hyphenPoint;
        while (curLineStart < chars.length) {
            breakPoint = curLineStart + width;
            // The rest fits on one line; setting MAX_VALUE ends the loop.
            if (breakPoint >= chars.length) {
                lines.add(new String(chars, curLineStart, chars.length - curLineStart).trim());
                curLineStart = Integer.MAX_VALUE;
            } else {
                hyphenPoint = curLineStart + hyphenThreshold;
                // Steps back until the break character is whitespace or the character before it is
                // hyphenatable, but not past hyphenPoint.
                while (!Character.isWhitespace(chars[breakPoint]) && !HYPHENATABLES.contains(chars[breakPoint - 1])) { // a hyphenatable ends its line
                    if (breakPoint <= hyphenPoint)
                        break;
                    breakPoint--;
                }
                // Also taken when a valid break falls exactly on hyphenPoint. For example, start
                // 0, width 10, no spaces: the scan stops at 5, the line becomes 9 characters plus
                // '-', and the next line starts at 9.
                if (breakPoint == hyphenPoint) {
                    breakPoint = curLineStart + width - 1;
                    StringBuilder sb = new StringBuilder();
                    sb.append(chars, curLineStart, (breakPoint - curLineStart));
                    sb.append('-');
                    lines.add(sb.toString().trim());
                } else {
                    // Trimming drops the whitespace at the break, which starts the next line and
                    // is trimmed there.
                    lines.add(new String(chars, curLineStart, (breakPoint - curLineStart)).trim());
                }
                curLineStart = breakPoint;
            }
        }

        return lines.stream();
    }

    /**
     * Values are single-quoted without escaping, so {a=1} gives "{a: '1'}".
     */
    public static String mapToString(Map<?, ?> map) {
        return map.keySet().stream()
                .map(key -> key + ": '" + map.get(key) + "'")
                .collect(Collectors.joining(", ", "{", "}"));
    }

    public static String listToString(List<?> list) {
        return list.stream().map(String::valueOf)
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * A newline becomes <br/> only when translateNewlines is set; "a<b" gives "a&lt;b".
     */
    public static String htmlSanitize(String string, boolean translateNewlines) {
        StringBuilder escapedTxt = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char tmp = string.charAt(i);
            switch (tmp) {
                case '<':
                    escapedTxt.append("&lt;");
                    break;
                case '>':
                    escapedTxt.append("&gt;");
                    break;
                case '\"':
                    escapedTxt.append("&quot;");
                    break;
                case '&':
                    escapedTxt.append("&amp;");
                    break;
                case '\'':
                    escapedTxt.append("&#x27;");
                    break;
                case '/':
                    escapedTxt.append("&#x2F;");
                    break;
                case '\n':
                    escapedTxt.append(translateNewlines ? "<br/>" : "\n");
                    break;
                default:
                    escapedTxt.append(tmp);
                    break;
            }
        }
        return escapedTxt.toString();
    }

    public static String cleanString(String string) {
        StringBuilder escapedTxt = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            String tmp = string.charAt(i) + "";
            // \w matches only ASCII letters, digits and underscore here, so each other char
            // becomes one '_'; "a-b c" gives "a_b_c".
            if (!tmp.matches("\\w")) {
                escapedTxt.append("_");
            } else {
                escapedTxt.append(tmp);
            }
        }
        return escapedTxt.toString();
    }
    
    public static String removeHtml(String str) {
    	if(str == null)
    		return null;
    	// &nbsp; entities are removed, not turned into spaces, before Jericho parses the markup.
    	final Source htmlSource = new Source(str.replaceAll("&nbsp;", ""));
  
    	final Segment segment = new Segment(htmlSource, 0, htmlSource.length());

    	// Jericho's Renderer turns the markup into plain text, with "\n" as its line separator.
    	final Renderer htmlRender = new Renderer(segment).setNewLine("\n");

    	return htmlRender.toString();
    }

}
