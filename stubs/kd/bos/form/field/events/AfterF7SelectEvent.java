// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class AfterF7SelectEvent extends java.util.EventObject {
    public AfterF7SelectEvent() {
        super(new Object());
    }
    public AfterF7SelectEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public int getCurrentRowIndex() { return 0; }
    public ListSelectedRow getListSelectedRow() { return null; }
    public Object getSource() { return null; }
}
