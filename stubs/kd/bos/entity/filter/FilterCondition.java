// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The condition of a filter grid: its rows. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public FilterCondition() {
    }
    public List<SimpleFilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow; }
}
