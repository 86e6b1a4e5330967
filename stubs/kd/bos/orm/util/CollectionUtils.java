// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    public CollectionUtils() {
    }
    public static boolean isEmpty(Object c) {
        if (c == null) {
            return true;
        }
        if (c instanceof Collection) {
            return ((Collection<?>) c).isEmpty();
        }
        if (c instanceof Map) {
            return ((Map<?, ?>) c).isEmpty();
        }
        return c instanceof Object[] && ((Object[]) c).length == 0;
    }
}
