// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.utils;

public class StringUtils {
    public StringUtils() {
    }
    public static boolean equals(String a0, String a1) { return false; }
    public static boolean isBlank(Object a0) { return false; }
    public static boolean isEmpty(String a0) { return false; }
    public static boolean isNotBlank(Object a0) { return false; }
    public Object isNotEmpty() { return null; }
    public static boolean isNotEmpty(String a0) { return false; }
    public static String trimToEmpty(String a0) { return null; }
}
