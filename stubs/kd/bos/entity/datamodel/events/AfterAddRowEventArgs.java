// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends java.util.EventObject {
    private EntryProp entryProp;
    private RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs() {
        super(new Object());
    }
    public AfterAddRowEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public AfterAddRowEventArgs(Object source, EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        this(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }
    public EntryProp getEntryProp() { return entryProp; }
    public RowDataEntity[] getRowDataEntities() { return rowDataEntities; }
}
