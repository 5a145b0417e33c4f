/*
 * Date helpers: parse a date text with a pattern (null for bad input, never a checked
 * exception) and add minutes to a date.
 */
package kd.bos.permission.cache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    /** Parses text such as "2020-01-01 00:00:00" with a pattern such as "yyyy-MM-dd HH:mm:ss". */
    public static Date toDate(String text, String pattern) {
        if (text == null || pattern == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    /** A new date the given number of minutes after the date (before it for a negative count). */
    public static Date addDateMinutes(Date date, int minutes) {
        return date == null ? null : new Date(date.getTime() + minutes * 60_000L);
    }
}
