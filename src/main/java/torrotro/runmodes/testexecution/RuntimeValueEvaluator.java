package torrotro.runmodes.testexecution;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import torrotro.Main;

/**
 * Each public call stores its context and scope in fields the helpers read, so one instance must
 * not serve two calls at once.
 */
public class RuntimeValueEvaluator {
    private Context context;
    private Scriptable scope;

    public Object evaluateRuntimeValues(String text, Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
        return rtvEvaluateString(text);
    }

    public ScriptableObject evaluateRuntimeValues(ScriptableObject scriptableObject, Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
        return rtvEvaluateScriptableObject(scriptableObject);
    }

    /**
     * @implNote
     * Substitutes every @{expression} in the text. A text that is a single expression returns its value as an
     * Object; otherwise the evaluated parts are joined into a string.
     */
    private Object rtvEvaluateString(String text) {
        // Empty parts are dropped, so "@{a}" splits into "", "@{a}", "" and leaves one phrase.
        List<String> phrases = splitIntoPhrases(text).stream()
                                                     .filter(p -> !"".equals(p))
                                                     .collect(Collectors.toList());

        // Handle result @{eval}
        if (phrases.size() == 1 && phrases.get(0).startsWith("@{") && phrases.get(0).endsWith("}")) {
            // A lone expression keeps its evaluated type (number, object or null) instead of being
            // turned into a string.
            String phrase = phrases.get(0);
            String substitute = phrase.substring(2, phrase.length() - 1);
            return getSubstitute(text, substitute);
        } else {
            StringBuilder sb = new StringBuilder();
            for (String phrase : phrases) {
                if (phrase.startsWith("@{") && phrase.endsWith("}")) {
                    String substitute = phrase.substring(2, phrase.length() - 1);
                    // A null result from an undefined name is appended as the text "null".
                    sb.append(getSubstitute(text, substitute));
                } else {
                    sb.append(phrase);
                }
            }
            return sb.toString();
        }
    }

    private ScriptableObject rtvEvaluateScriptableObject(ScriptableObject scriptableObject) {
        // The object is changed in place and returned; values that are neither strings nor
        // scriptable objects are left as they are.
        Object[] keys = scriptableObject.getAllIds();
        for (Object key : keys) {
            Object value = scriptableObject.get(key);
            if (value instanceof String) {
                Object rtv = rtvEvaluateString(value.toString());
                setProperty(scriptableObject, key, rtv);
            } else if (value instanceof ScriptableObject) {
                ScriptableObject rtvScriptableObject = rtvEvaluateScriptableObject((ScriptableObject) value);
                setProperty(scriptableObject, key, rtvScriptableObject);
            }
        }
        return scriptableObject;
    }

    /** Sets the property of a string id, or the element of an index (the ids of arrays and numeric keys). */
    private static void setProperty(ScriptableObject scriptableObject, Object key, Object value) {
        // Integer ids are array indices; attributes 0 leave a string-keyed property writable,
        // enumerable and configurable.
        if (key instanceof Integer) {
            scriptableObject.put((Integer) key, scriptableObject, value);
        } else {
            scriptableObject.defineProperty((String) key, value, 0);
        }
    }


    private Object getSubstitute(String fullPhrase, String phrase) {
        if (phrase.trim().equals("")) {
            throw new RuntimeException("@{" + phrase + "} should contain a valid JavaScript expression");
        }
        // The phrase becomes the body of an immediately called function, so it must be a single
        // returnable expression.
        return evaluate(fullPhrase, "function(){ return " + phrase + "; }()");
    }

    /**
     * @implNote
     * Evaluates the code in the current scope. If the evaluation fails because a name 'is not defined',
     * the error is logged and null is returned; any other exception is rethrown.
     */
    private Object evaluate(String fullPhrase, String codePhrase) {
        try {
            // The assignment makes the value the script's result, which evaluateString returns; it
            // also sets a variable named output.
            String code = "output = " + codePhrase + ";";
            return context.evaluateString(scope,
                                          code,
                                          "", 0, null);
        } catch (Exception e) {
            // Only a " is not defined" message is tolerated, so referring to an unset variable
            // yields null instead of failing.
            if (e.getMessage().contains(" is not defined")) {
                Main.log.fine("Error evaluating \"" + fullPhrase + "\": " + e.getMessage());
                return null;
            }
            throw e;
        }
    }

    /**
     * @implNote Splits the text into plain parts and '@{' phrase '}' parts. Quoted text inside an expression is not inspected,
     * and curly brackets inside an expression are counted so the expression ends at its matching bracket.
     * For example, "@{key1}/@{key2}/g" is split into "@{key1}", "/", "@{key2}" and "/g".
     */
    private List<String> splitIntoPhrases(String text) {
        if (text == null)
            return List.of();
        List<String> splitText = new ArrayList<>();

        int outCurlyBracketCount = 0, inCurlyBracketCount = 0;
        boolean loadPhrase = false;
        Character lastChar = null, currChar, currentlyQuote = null;

        int lastIndex = 0;

        for (int i = 0; i < text.length(); i++) {
            currChar = text.charAt(i);

            // Quotes are tracked only inside an expression, so quote marks in plain text never
            // hide an "@{".
            currentlyQuote = !loadPhrase ? null :
                    getQuotedCharacter(currentlyQuote, currChar,
                                       new Character[]{'"', '\'', '`'}, lastChar);

            if (currentlyQuote != null) {
                lastChar = currChar;
                // dont evaluate anything in quote
                continue;
            }

            // The phrase starts at the "@": for "a@{x}" at i = 2 the part "a" is added and
            // lastIndex becomes 1.
            if (Objects.equals('@', lastChar) && currChar == '{') {
                splitText.add(text.substring(lastIndex, i - 1));
                lastIndex = i - 1;
                loadPhrase = true;
            } else if (currChar == '{' && loadPhrase) { // got a second {, curly bracket inside expression
                inCurlyBracketCount++;
            } else if (currChar == '{') { // got a open curly bracket outside the expression
                outCurlyBracketCount++;
            } else if (currChar == '}' && loadPhrase && inCurlyBracketCount != 0) { // if closing bracket and already counts an inner curly bracket
                inCurlyBracketCount--;
            } else if (currChar == '}' && !loadPhrase && outCurlyBracketCount != 0) { // if closing bracket and already counts an outer curly bracket
                outCurlyBracketCount--;
            } else if (currChar == '}') {
                splitText.add(text.substring(lastIndex, i + 1));
                lastIndex = i + 1;
                loadPhrase = false;
            }

            lastChar = currChar;
        }

        // An unclosed "@{" ends up in this last part and is later appended as plain text.
        splitText.add(text.substring(lastIndex));
        return splitText;
    }

    /**
     * Returns the quote open after currChar. A quote after a backslash changes nothing, and a
     * different quote kind inside an open quote is ignored, such as ' inside "...".
     */
    private Character getQuotedCharacter(Character currentlyQuote, Character currChar, Character[] quotes, Character previousChar) {

        // check escape character
        if (Objects.equals(previousChar, '\\')) {
            return currentlyQuote; // maintain current value if currentlyQuote on and has escape character before
        }

        for (char quote : quotes) {
            if (Objects.equals(currChar, quote) && currentlyQuote == null) {
                return quote; // we started a quote
            } else if (Objects.equals(currChar, quote) && Objects.equals(currentlyQuote, quote)) {
                return null;  // we ended a quote
            }

        }
        return currentlyQuote; // maintain current value
    }


}
