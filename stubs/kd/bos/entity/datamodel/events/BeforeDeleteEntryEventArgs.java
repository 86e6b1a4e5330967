// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteEntryEventArgs extends java.util.EventObject {
    public BeforeDeleteEntryEventArgs() {
        super(new Object());
    }
    public BeforeDeleteEntryEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public EntryProp getEntryProp() { return null; }
}
