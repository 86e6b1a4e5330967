// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.orm.util;

public class CollectionUtils {
    public CollectionUtils() {
    }
    public static boolean isEmpty(Object a0) { return false; }
}
