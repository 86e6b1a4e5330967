// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.openapi.common.util;

import java.util.List;

public class CollectionUtil {
    public CollectionUtil() {
    }
    public static boolean isEmpty(List<String> list) { return list == null || list.isEmpty(); }
}
