package torrotro.assertions;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks a text against an expected value, under a set of modifiers
 * (the rules of the tn5250 library's TextAssertionEvent).
 */
public class TextAssertion {

    public enum Modifier {
        Negate, Regex, Trim, IgnoreWhiteSpace, IgnoreCase, Contains
    }

    private final String expected;
    private final Set<Modifier> modifiers;

    public TextAssertion(String expected, Set<Modifier> modifiers) {
        this.expected = expected;
        this.modifiers = modifiers != null ? modifiers : Set.of();
    }

    /**
     * @param actual the text found
     * @return {@code true} iff {@code actual} passes the assertion
     */
    public boolean check(String actual) {
        if (actual == null || expected == null) {
            // With a null on either side, the texts pass only when both are null. Negate inverts
            // that, and the other modifiers are ignored.
            return (actual == expected) ^ modifiers.contains(Modifier.Negate);
        }
        if (modifiers.contains(Modifier.Trim)) {
            actual = actual.trim();
        }
        if (modifiers.contains(Modifier.IgnoreWhiteSpace)) {
            // Runs after trimming and removes inner whitespace too, so "a b" becomes "ab".
            actual = actual.replaceAll("\\s", "");
        }
        boolean res;
        if (modifiers.contains(Modifier.Regex)) {
            int flags = modifiers.contains(Modifier.IgnoreCase) ? Pattern.CASE_INSENSITIVE : 0;
            // The pattern must match the whole text, not just a part of it. Contains has no effect
            // here.
            res = Pattern.compile(expected, flags).matcher(actual).matches();
        } else {
            String exp = expected;
            if (modifiers.contains(Modifier.IgnoreCase)) {
                // Lower-casing both sides lets both equals and contains ignore case.
                actual = actual.toLowerCase();
                exp = exp.toLowerCase();
            }
            res = modifiers.contains(Modifier.Contains) ? actual.contains(exp) : exp.equals(actual);
        }
        // Negate flips the final result, whichever comparison produced it.
        return res ^ modifiers.contains(Modifier.Negate);
    }
}
