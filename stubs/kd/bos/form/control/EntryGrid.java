// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends Control {
    public EntryGrid() {
    }
    public void addCellClickListener(CellClickListener a0) { }
    public void addHyperClickListener(HyperLinkClickListener a0) { }
    public void addPackageDataListener(PackageDataListener a0) { }
    public void addRowClickListener(RowClickEventListener a0) { }
    public String getEntryKey() { return null; }
    public AbstractGrid.GridState getEntryState() { return null; }
    public int[] getSelectRows() { return null; }
    public void selectRows(int a0) { }
    public void selectRows(int[] a0, int a1) { }
    public void setColumnProperty(String a0, String a1, Object a2) { }
    public void setPageIndex(int a0) { }
    public void setRowBackcolor(String a0, int[] a1) { }
}
