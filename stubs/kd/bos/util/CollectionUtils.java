// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    public CollectionUtils() {
    }
    /** Null, or an empty collection, map or array. */
    public static boolean isEmpty(Object a0) {
        if (a0 == null) {
            return true;
        }
        if (a0 instanceof Collection) {
            return ((Collection<?>) a0).isEmpty();
        }
        if (a0 instanceof Map) {
            return ((Map<?, ?>) a0).isEmpty();
        }
        return a0.getClass().isArray() && Array.getLength(a0) == 0;
    }
    public static boolean isNotEmpty(Collection a0) { return a0 != null && !a0.isEmpty(); }
}
