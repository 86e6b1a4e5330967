// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs extends java.util.EventObject {
    private EntryProp entryProp;
    private int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs() {
        super(new Object());
    }
    public BeforeDeleteRowEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public BeforeDeleteRowEventArgs(Object source, EntryProp entryProp, int[] rowIndexs) {
        this(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }
    public EntryProp getEntryProp() { return entryProp; }
    public int[] getRowIndexs() { return rowIndexs; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
