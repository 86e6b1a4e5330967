// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.openapi.common.util;

public class StringUtil {
    public StringUtil() {
    }
    public static boolean isEmpty(String a0) { return a0 == null || a0.isEmpty(); }
}
