// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.openapi.common.util;

public class StringUtil {
    public StringUtil() {
    }
    public static boolean isEmpty(String text) { return text == null || text.isEmpty(); }
}
