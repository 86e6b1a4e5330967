// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

/** The condition a filter grid holds. */
public class FilterGridState {
    private final FilterCondition filterCondition;

    public FilterGridState() {
        this(null);
    }
    public FilterGridState(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
    public FilterCondition getFilterCondition() { return filterCondition; }
}
