// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends java.util.EventObject {
    public SetFilterEvent() {
        super(new Object());
    }
    public SetFilterEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public List<QFilter> getQFilters() { return null; }
}
