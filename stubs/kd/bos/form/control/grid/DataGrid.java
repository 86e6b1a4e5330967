// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid;

import kd.bos.form.control.Control;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsListener;
import kd.bos.form.control.grid.events.DataGridBindDataListener;

public class DataGrid extends Control {
    public DataGrid() {
    }
    public void addBeforeCreateDataGridColumnsListener(BeforeCreateDataGridColumnsListener a0) { }
    public void addBindDataListener(DataGridBindDataListener a0) { }
}
