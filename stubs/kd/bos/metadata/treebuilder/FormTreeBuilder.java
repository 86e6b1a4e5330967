// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;
import kd.bos.entity.MainEntityType;

public class FormTreeBuilder {
    public FormTreeBuilder() {
    }
    public static List<Map<String,Object>> buildFilterColumns(MainEntityType a0, FilterFieldBuildOption a1) { return null; }
}
