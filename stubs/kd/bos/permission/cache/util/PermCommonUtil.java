// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.permission.cache.util;

import java.util.List;
import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;

public class PermCommonUtil {
    public PermCommonUtil() {
    }
    /** Drops the columns of fields shared by all tenants; the stand-in's entities have none. */
    public static void removeExtraColumn(List<Map<String,Object>> columns, MainEntityType entityType) { }
    /** Every row of the condition must name a field of the entity. */
    public static void validateFilterCondition(MainEntityType entityType, FilterCondition condition) {
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (entityType.getAllFields().get(row.getFieldName()) == null) {
                throw new KDBizException("filter field not found: " + row.getFieldName());
            }
        }
    }
}
