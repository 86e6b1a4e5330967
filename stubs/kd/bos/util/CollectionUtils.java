// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    public CollectionUtils() {
    }
    /** Null, or an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
    public static boolean isNotEmpty(Collection collection) { return collection != null && !collection.isEmpty(); }
}
