// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class EntityTypeUtil {
    public EntityTypeUtil() {
    }
    /** The filter columns of the entity's header fields (see FormTreeBuilder.buildFilterColumns). */
    public List<Map<String,Object>> getFilterColumns(MainEntityType entityType) {
        return FormTreeBuilder.buildFilterColumns(entityType, new FilterFieldBuildOption());
    }
}
