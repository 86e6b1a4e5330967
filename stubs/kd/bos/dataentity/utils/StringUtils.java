// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.utils;

public class StringUtils {
    public StringUtils() {
    }
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static boolean isBlank(Object s) { return s == null || s.toString().trim().isEmpty(); }
    public static boolean isNotBlank(Object s) { return !isBlank(s); }
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static String trimToEmpty(String s) { return s == null ? "" : s.trim(); }
}
