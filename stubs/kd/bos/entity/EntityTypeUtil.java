// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

public class EntityTypeUtil {
    public EntityTypeUtil() {
    }
    public List<Map<String,Object>> getFilterColumns(MainEntityType a0) { return null; }
}
