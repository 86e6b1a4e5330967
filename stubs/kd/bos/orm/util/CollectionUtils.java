// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.orm.util;

public class CollectionUtils {
    public CollectionUtils() {
    }
    /** Null, or an empty collection, map or array (as kd.bos.util.CollectionUtils). */
    public static boolean isEmpty(Object c) {
        return kd.bos.util.CollectionUtils.isEmpty(c);
    }
}
