package torrotro.reports;

import java.util.List;

public class Utils {

    private Utils() {
    }

    /**
     * Compares two lists element by element, by the string value of the elements.
     * Two null lists are equal; a null element equals only a null element.
     */
    public static boolean listEquals(List<?> a, List<?> b) {
        // Returns true only when both are null; one null list never equals a list.
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i), y = b.get(i);
            // Elements are compared through toString, so the Integer 1 and the String "1" count as
            // equal.
            if (x == null ? y != null : y == null || !x.toString().equals(y.toString())) {
                return false;
            }
        }
        return true;
    }
}
