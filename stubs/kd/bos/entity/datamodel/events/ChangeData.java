// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    public ChangeData() {
    }
    public DynamicObject getDataEntity() { return null; }
    public Object getNewValue() { return null; }
    public Object getOldValue() { return null; }
    public int getRowIndex() { return 0; }
}
