// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs extends java.util.EventObject {
    public GetEntityTypeEventArgs() {
        super(new Object());
    }
    public GetEntityTypeEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public MainEntityType getOriginalEntityType() { return null; }
    public void setNewEntityType(MainEntityType a0) { }
}
