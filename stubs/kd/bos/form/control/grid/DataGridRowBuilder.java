// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid;

import java.util.List;
import kd.bos.form.control.grid.column.DataGridColumn;

public class DataGridRowBuilder {
    public DataGridRowBuilder() {
    }
    public DataGridRowBuilder(List<DataGridColumn> a0) {
    }
    public DataGridRow buildRow() { return null; }
}
