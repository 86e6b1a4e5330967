// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs extends java.util.EventObject {
    public AfterAddRowEventArgs() {
        super(new Object());
    }
    public AfterAddRowEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public EntryProp getEntryProp() { return null; }
    public RowDataEntity[] getRowDataEntities() { return null; }
}
