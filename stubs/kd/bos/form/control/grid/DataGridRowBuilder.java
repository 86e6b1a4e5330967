// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.grid.column.DataGridColumn;

/** Builds rows of a data grid with one empty value per column. */
public class DataGridRowBuilder {
    private final List<DataGridColumn> columns;

    public DataGridRowBuilder() {
        this(new ArrayList<>());
    }
    public DataGridRowBuilder(List<DataGridColumn> columns) {
        this.columns = columns;
    }
    public DataGridRow buildRow() {
        DataGridRow row = new DataGridRow();
        for (DataGridColumn column : columns) {
            row.setValue(column.getKey(), null);
        }
        return row;
    }
}
