// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteEntryEventArgs extends java.util.EventObject {
    private EntryProp entryProp;
    private boolean cancel;

    public BeforeDeleteEntryEventArgs() {
        super(new Object());
    }
    public BeforeDeleteEntryEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public BeforeDeleteEntryEventArgs(Object source, EntryProp entryProp) {
        this(source);
        this.entryProp = entryProp;
    }
    public EntryProp getEntryProp() { return entryProp; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
