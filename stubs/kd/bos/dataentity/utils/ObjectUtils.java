// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public ObjectUtils() {
    }
    public static boolean isEmpty(Object a0) { return false; }
}
