// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

public class FilterBuilder {
    public FilterBuilder() {
    }
    public FilterBuilder(MainEntityType a0, FilterCondition a1, boolean a2) {
    }
    public void buildFilter() { }
    public FilterObject getFilterObject() { return null; }
    public String getFilterString() { return null; }
}
