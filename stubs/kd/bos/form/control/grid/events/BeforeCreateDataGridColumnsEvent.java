// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.grid.column.DataGridColumn;

/** Before a data grid creates its columns: listeners add columns to the list. */
public class BeforeCreateDataGridColumnsEvent extends java.util.EventObject {
    private final List<DataGridColumn> dataGridColumns;

    public BeforeCreateDataGridColumnsEvent() {
        this(null, new ArrayList<>());
    }
    public BeforeCreateDataGridColumnsEvent(Object source) {
        this(source, new ArrayList<>());
    }
    public BeforeCreateDataGridColumnsEvent(Object source, List<DataGridColumn> columns) {
        super(source == null ? new Object() : source);
        this.dataGridColumns = columns;
    }
    public List<DataGridColumn> getDataGridColumns() { return dataGridColumns; }
}
