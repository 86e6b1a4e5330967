// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.util;

public class StringUtils {
    public StringUtils() {
    }
    public static boolean isBlank(String a0) { return false; }
    public static boolean isEmpty(String a0) { return false; }
    public Object isNotEmpty() { return null; }
    public static boolean isNotEmpty(String a0) { return false; }
    public static boolean isNotNull(String a0) { return false; }
}
