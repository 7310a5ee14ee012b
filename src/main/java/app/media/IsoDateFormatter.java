/*
 * Parses and formats timestamps with millisecond precision and a numeric zone offset. It uses one
 * shared SimpleDateFormat set to UTC, reached through a lazily created instance.
 */
package app.media;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IsoDateFormatter {

    public static IsoDateFormatter instance;
    public SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    public IsoDateFormatter() {
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static IsoDateFormatter getInstance() {

        if (instance == null) instance = new IsoDateFormatter();
        return instance;
    }

    public Date parse(String date) throws ParseException {
        // "Z" suffix is not understood by the pattern's zone letter
        if (date.endsWith("Z")) {
            date = date.replace("Z", "+0000");
        }
        return formatter.parse(date);
    }

    public String format(Date date) {

        // Output always carries "+0000" because the formatter's zone is UTC.
        return formatter.format(date);
    }
}
