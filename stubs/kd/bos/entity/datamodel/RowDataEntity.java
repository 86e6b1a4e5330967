// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** An entry row with its index (after rows are added). */
public class RowDataEntity {
    private int rowIndex;
    private DynamicObject dataEntity;

    public RowDataEntity() {
    }
    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }
    public int getRowIndex() { return rowIndex; }
    public DynamicObject getDataEntity() { return dataEntity; }
}
