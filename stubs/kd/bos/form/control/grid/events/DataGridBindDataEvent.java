// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid.events;

import java.util.List;

public class DataGridBindDataEvent extends java.util.EventObject {
    public DataGridBindDataEvent() {
        super(new Object());
    }
    public DataGridBindDataEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public void setData(List<Object> a0) { }
}
