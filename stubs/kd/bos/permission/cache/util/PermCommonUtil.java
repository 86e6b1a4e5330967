// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.permission.cache.util;

import java.util.List;
import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

public class PermCommonUtil {
    public PermCommonUtil() {
    }
    public static void removeExtraColumn(List<Map<String,Object>> a0, MainEntityType a1) { }
    public static void validateFilterCondition(MainEntityType a0, FilterCondition a1) { }
}
