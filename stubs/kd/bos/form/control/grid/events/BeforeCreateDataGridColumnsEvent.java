// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid.events;

import java.util.List;
import kd.bos.form.control.grid.column.DataGridColumn;

public class BeforeCreateDataGridColumnsEvent extends java.util.EventObject {
    public BeforeCreateDataGridColumnsEvent() {
        super(new Object());
    }
    public BeforeCreateDataGridColumnsEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public List<DataGridColumn> getDataGridColumns() { return null; }
}
