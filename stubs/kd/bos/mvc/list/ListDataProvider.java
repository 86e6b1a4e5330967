// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mvc.list;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    public ListDataProvider() {
    }
    public DynamicObjectCollection getData(int a0, int a1) { return null; }
    public List<QFilter> getQFilters() { return null; }
}
