// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;

/** Grid of an entry: the key is the entry key; keeps the selected rows and the focus row. */
public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final Map<String, Object> columnProperties = new HashMap<>();
    /** The rows a plug-in sent the client straight (setEntryProperty "data"): dataindex, rows ... */
    private Map<String, Object> clientData;

    public EntryGrid() {
    }
    public void addCellClickListener(CellClickListener l) { addListener(CellClickListener.class, l); }
    public void addHyperClickListener(HyperLinkClickListener l) { addListener(HyperLinkClickListener.class, l); }
    public void addPackageDataListener(PackageDataListener l) { addListener(PackageDataListener.class, l); }
    public void addRowClickListener(RowClickEventListener l) { addListener(RowClickEventListener.class, l); }
    public String getEntryKey() { return getKey(); }

    public AbstractGrid.GridState getEntryState() {
        Map<String, Object> state = new HashMap<>();
        java.util.ArrayList<Integer> rows = new java.util.ArrayList<>();
        for (int r : selectRows) {
            rows.add(r);
        }
        state.put("selRows", rows);
        state.put("focusRow", selectRows.length > 0 ? selectRows[selectRows.length - 1] : -1);
        return new AbstractGrid.GridState(selectRows.clone(), state);
    }

    public int[] getSelectRows() { return selectRows.clone(); }
    public void selectRows(int row) { selectRows(new int[]{row}, row); }

    /** Selects the rows and moves the entry's focus to focusRow. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (getView() != null && getView().getModel() instanceof kd.bos.mvc.form.FormModel && focusRow >= 0) {
            ((kd.bos.mvc.form.FormModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }
    public Map<String, Object> getClientData() { return clientData; }
    public void setClientData(Map<String, Object> data) { this.clientData = data; }
    /**
     * Page index and row colours are dropped in this stub, while the host sends them to the client
     * grid.
     */
    public void setPageIndex(int pageIndex) { }
    public void setRowBackcolor(String color, int[] rows) { }

    @Override
    public String toString() {
        return "selected rows " + Arrays.toString(selectRows) + (clientData == null ? "" : ", shows " + clientData.get("dataindex") + " rows " + clientData.get("rows"));
    }
}
