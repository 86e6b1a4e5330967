// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.Control;
import kd.bos.form.control.grid.column.DataGridColumn;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsEvent;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsListener;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;

/** A grid whose columns and rows the plug-ins supply when it is bound. */
public class DataGrid extends Control {
    private List<DataGridColumn> columns = new ArrayList<>();
    private List<Object> data = new ArrayList<>();

    public DataGrid() {
    }
    public void addBeforeCreateDataGridColumnsListener(BeforeCreateDataGridColumnsListener listener) {
        addListener(BeforeCreateDataGridColumnsListener.class, listener);
    }
    public void addBindDataListener(DataGridBindDataListener listener) { addListener(DataGridBindDataListener.class, listener); }

    /** Host side: asks the listeners for the columns, then for the rows, and keeps both. */
    public void bindData() {
        BeforeCreateDataGridColumnsEvent columnsEvent = new BeforeCreateDataGridColumnsEvent(this, new ArrayList<>());
        for (BeforeCreateDataGridColumnsListener listener : getListeners(BeforeCreateDataGridColumnsListener.class)) {
            listener.beforeCreateDataGridColumns(columnsEvent);
        }
        columns = columnsEvent.getDataGridColumns();
        DataGridBindDataEvent dataEvent = new DataGridBindDataEvent(this);
        for (DataGridBindDataListener listener : getListeners(DataGridBindDataListener.class)) {
            listener.dataGridBindData(dataEvent);
        }
        data = dataEvent.getData();
    }
    public List<DataGridColumn> getColumns() { return columns; }
    public List<Object> getData() { return data; }

    @Override
    public String toString() {
        return "rows " + data;
    }
}
