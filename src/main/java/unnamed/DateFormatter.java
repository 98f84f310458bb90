package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes dates in the ISO 8601 form the Parse backend uses, in UTC with milliseconds,
 * e.g. "2016-05-01T09:30:00.000Z".
 */
public final class DateFormatter {

    private static SimpleDateFormat newFormat() {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return newFormat().format(date);
    }

    /**
     * Throws ParseException when the text is not such a date.
     */
    public static Date parse(String text) throws ParseException {
        return newFormat().parse(text);
    }
}
