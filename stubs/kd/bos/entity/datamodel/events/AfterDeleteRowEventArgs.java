// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends java.util.EventObject {
    private EntryProp entryProp;
    private int[] rowIndexs;

    public AfterDeleteRowEventArgs() {
        super(new Object());
    }
    public AfterDeleteRowEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public AfterDeleteRowEventArgs(Object source, EntryProp entryProp, int[] rowIndexs) {
        this(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }
    public EntryProp getEntryProp() { return entryProp; }
    public int[] getRowIndexs() { return rowIndexs; }
}
