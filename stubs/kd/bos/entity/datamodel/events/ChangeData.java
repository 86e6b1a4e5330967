// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** One changed value: the object (header or entry row) it sits on, its row, old and new value. */
public class ChangeData {
    private DynamicObject dataEntity;
    private int rowIndex;
    private Object oldValue;
    private Object newValue;

    public ChangeData() {
    }
    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
    public DynamicObject getDataEntity() { return dataEntity; }
    public Object getNewValue() { return newValue; }
    public Object getOldValue() { return oldValue; }
    public int getRowIndex() { return rowIndex; }
}
