// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public CollectionUtils() {
    }
    public static boolean isEmpty(Object a0) { return false; }
    public static boolean isNotEmpty(Collection a0) { return false; }
}
