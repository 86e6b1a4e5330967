// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends java.util.EventObject {
    public PackageDataEvent() {
        super(new Object());
    }
    public PackageDataEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public Object getFormatValue() { return null; }
    public List<String> getNoLinkKey() { return null; }
    public DynamicObject getRowData() { return null; }
    public int getRowIndex() { return 0; }
    public Object getSource() { return null; }
    public void setCanSelectRow(boolean a0) { }
}
