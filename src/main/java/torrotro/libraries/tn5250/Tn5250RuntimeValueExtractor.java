/*
 * Resolves runtime value URLs into text read from a TN5250 session through the injected actuator.
 * extract splits the URL into session name, kind and coordinates, then hands off either to a field
 * lookup or to a screen slice, and parsePossiblePair turns "n" or "a,b" into a pair of numbers.
 * Parse and range errors from any of these steps are rethrown as RuntimeValueExtractionException
 * carrying the URL.
 */
package torrotro.libraries.tn5250;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

import torrotro.runtimevalues.RuntimeValueExtractionException;
import torrotro.runtimevalues.RuntimeValueExtractor;

public class Tn5250RuntimeValueExtractor implements RuntimeValueExtractor {

    private final Tn5250Actuator connection;

    public Tn5250RuntimeValueExtractor(Tn5250Actuator connection) {
        this.connection = connection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "TN5250 Value Extractor";
    }

    /** TN5250:<session-name>/text/<rows>[/<cols>] or TN5250:<session-name>/fields/<field-number> */
    @Override
    public Object extract(String url) throws RuntimeValueExtractionException {
        // Only the first colon splits, so the scheme text before it is not checked and any later
        // colons stay in the path.
        var parts = url.split(":", 2);
        if (parts.length < 2) {
            throw new RuntimeValueExtractionException(this, url, "Illegal URL.");
        }
        // For "TN5250:s1/text/3,5" the path is ["s1","text","3,5"]; fewer than three parts is
        // rejected.
        var path = parts[1].split("/");
        if (path.length < 3) {
            throw new RuntimeValueExtractionException(this, url, "Illegal URL.");
        }
        String sessionName = path[0];

        try {
            switch (path[1].toLowerCase()) {
                case "fields":
                    return extractFieldData(sessionName, Integer.parseInt(path[2]));
                case "text":
                    var rows = parsePossiblePair(path[2]);
                    var cols = path.length >= 4 ? parsePossiblePair(path[3]) : Map.entry(-1, -1);
                    return extractScreenData(sessionName,
                            rows.getKey() - 1,
                            rows.getValue(),
                            cols.getKey() - 1,
                            cols.getValue());

                default:
                    throw new RuntimeValueExtractionException(this, url, "Unknown TN5250 session part: '" + path[1] + "'");

            }
        } catch (NumberFormatException nfe) {
            throw new RuntimeValueExtractionException(this, url, "Bad number specified: " + nfe.getMessage());

        } catch (IllegalArgumentException | IndexOutOfBoundsException nfe) {
            throw new RuntimeValueExtractionException(this, url, nfe.getMessage());

        }
    }

    Map.Entry<Integer, Integer> parsePossiblePair(String s) {
        var pair = s.trim().split(",", 2);
        switch (pair.length) {
            case 0:
                throw new IllegalArgumentException("No row/column numbers specified");
            case 1:
                return Map.entry(Integer.parseInt(pair[0]), Integer.parseInt(pair[0]));
            case 2:
                return Map.entry(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
            default:
                throw new IllegalArgumentException("Too many coordinates in " + s);
        }
    }

    private String extractFieldData(String sessionName, int fieldNum) {
        JSONObject res = connection.fieldData(sessionName, fieldNum);
        return res.getString("content").trim();
    }

    private String extractScreenData(String sessionName, int startRow, int endRow, int startCol, int endCol) {
        var allScreen = connection.screenText(sessionName);
        // The -1 limit keeps trailing empty rows, so row indexes still match screen lines after a
        // final newline.
        var rows = allScreen.split("\n", -1);
        rows = Arrays.asList(rows).subList(startRow, endRow).toArray(new String[0]);
        return startCol < 0 ? String.join("\n", rows)
                : Stream.of(rows).map(r -> r.substring(startCol, endCol)).collect(Collectors.joining("\n"));
    }

}
