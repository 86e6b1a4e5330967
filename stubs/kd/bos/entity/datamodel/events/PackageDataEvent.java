// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends java.util.EventObject {
    private DynamicObject rowData;
    private int rowIndex;
    private Object formatValue;

    public PackageDataEvent() {
        super(new Object());
    }
    public PackageDataEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex, Object formatValue) {
        this(source);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }
    public DynamicObject getRowData() { return rowData; }
    public int getRowIndex() { return rowIndex; }
    public Object getFormatValue() { return formatValue; }
    private final List<String> noLinkKey = new ArrayList<>();
    private boolean canSelectRow = true;
    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }
    public List<String> getNoLinkKey() { return noLinkKey; }
    public void setCanSelectRow(boolean canSelectRow) { this.canSelectRow = canSelectRow; }
    public boolean isCanSelectRow() { return canSelectRow; }
}
