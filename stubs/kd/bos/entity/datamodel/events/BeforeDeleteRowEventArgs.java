// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs extends java.util.EventObject {
    public BeforeDeleteRowEventArgs() {
        super(new Object());
    }
    public BeforeDeleteRowEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public EntryProp getEntryProp() { return null; }
    public int[] getRowIndexs() { return null; }
}
