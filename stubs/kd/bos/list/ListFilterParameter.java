// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    public ListFilterParameter() {
    }
    public List<QFilter> getQFilters() { return null; }
    public void setFilter(QFilter a0) { }
    public void setQFilters(List<QFilter> a0) { }
}
