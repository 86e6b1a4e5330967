// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid.events;

import java.util.ArrayList;
import java.util.List;

/** A data grid binds its rows: listeners set them. */
public class DataGridBindDataEvent extends java.util.EventObject {
    private List<Object> data = new ArrayList<>();

    public DataGridBindDataEvent() {
        super(new Object());
    }
    public DataGridBindDataEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public List<Object> getData() { return data; }
    public void setData(List<Object> data) { this.data = data; }
}
