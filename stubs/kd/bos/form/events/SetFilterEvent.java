// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends java.util.EventObject {
    private List<QFilter> qFilters;

    public SetFilterEvent() {
        super(new Object());
    }
    public SetFilterEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        this(source);
        this.qFilters = qFilters;
    }
    public List<QFilter> getQFilters() { return qFilters; }
}
