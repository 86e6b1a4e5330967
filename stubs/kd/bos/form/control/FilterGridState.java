// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {
    public FilterGridState() {
    }
    public FilterCondition getFilterCondition() { return null; }
}
