// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.util;

public class StringUtils {
    public StringUtils() {
    }
    public static boolean isBlank(String text) { return text == null || text.trim().isEmpty(); }
    public static boolean isEmpty(String text) { return text == null || text.isEmpty(); }
    public static boolean isNotEmpty(String text) { return !isEmpty(text); }
    /** Holds some text: not null and not only blanks. */
    public static boolean isNotNull(String text) { return !isBlank(text); }
}
