package torrotro.util;

import java.util.Map;

public class FileUtils {

    /**
     * Map.of takes at most ten pairs, and this has ten; another entry needs Map.ofEntries.
     */
    private static final Map<String, String> SUFFIXES = Map.of(
            "image/png", ".png",
            "image/jpeg", ".jpg",
            "image/gif", ".gif",
            "text/plain", ".txt",
            "text/html", ".html",
            "text/csv", ".csv",
            "application/json", ".json",
            "application/xml", ".xml",
            "text/xml", ".xml",
            "application/pdf", ".pdf");

    /**
     * @param mimeType e.g. "image/png" or "application/json; charset=utf-8"
     * @return the file suffix for that type, with its dot; ".bin" for unknown types.
     */
    public static String mimeTypeToSuffix(String mimeType) {
        if (mimeType == null) return ".bin";
        // "Application/JSON; charset=utf-8" becomes "application/json", then ".json".
        String type = mimeType.split(";")[0].trim().toLowerCase();
        // Unlisted text types fall back to ".txt", for example "text/markdown".
        return SUFFIXES.getOrDefault(type, type.startsWith("text/") ? ".txt" : ".bin");
    }
}
