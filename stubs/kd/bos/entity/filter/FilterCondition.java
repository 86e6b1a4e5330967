// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {
    public FilterCondition() {
    }
    public Object getFilterRow() { return null; }
    public void setFilterRow(List<SimpleFilterRow> a0) { }
}
