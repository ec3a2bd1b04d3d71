/*
 * Formats timestamps and durations as text for people to read, and turns null into an empty
 * string.
 */
package torrotro.util;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeUtils {

    /** Written to files and the runs database, and read back with {@link LocalDateTime#parse}. */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Same pattern as DATE_TIME_FORMATTER, but without the milliseconds.
     */
    private static final DateTimeFormatter DISPLAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String format(LocalDateTime time) {
        return time == null ? "" : time.format(DISPLAY_FORMATTER);
    }

    public static String format(Duration duration) {
        if (duration == null) return "";
        // Hours are total hours and are not wrapped at 24, while minutes, seconds and millis are
        // parts, so 26 h 3 min 4.5 s prints as "26:03:04.500".
        return String.format("%d:%02d:%02d.%03d", duration.toHours(), duration.toMinutesPart(),
                duration.toSecondsPart(), duration.toMillisPart());
    }
}
