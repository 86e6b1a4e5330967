// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.util;

public class StringUtils {
    public StringUtils() {
    }
    public static boolean isBlank(String a0) { return a0 == null || a0.trim().isEmpty(); }
    public static boolean isEmpty(String a0) { return a0 == null || a0.isEmpty(); }
    public static boolean isNotEmpty(String a0) { return !isEmpty(a0); }
    /** Holds some text: not null and not only blanks. */
    public static boolean isNotNull(String a0) { return !isBlank(a0); }
}
