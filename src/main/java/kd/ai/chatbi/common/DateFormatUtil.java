/*
 * Formats a Date as text in the JVM's default time zone, so the same instant can give a different
 * day label on hosts set to other zones.
 */
package kd.ai.chatbi.common;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Formats a date in the local time zone with a java.time pattern, so that the text equals the
 * label that LocalDate.format gives for the same day (java.sql.Date values are taken too).
 */
public class DateFormatUtil {

    public static String format(Date date, String pattern) {
        // Going through getTime rather than toInstant matters, since java.sql.Date.toInstant
        // throws UnsupportedOperationException; a null date throws NullPointerException.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern));
    }
}
