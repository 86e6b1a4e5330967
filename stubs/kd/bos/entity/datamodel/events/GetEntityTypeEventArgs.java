// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs extends java.util.EventObject {
    private MainEntityType originalEntityType;

    public GetEntityTypeEventArgs() {
        super(new Object());
    }
    public GetEntityTypeEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public GetEntityTypeEventArgs(Object source, MainEntityType originalEntityType) {
        this(source);
        this.originalEntityType = originalEntityType;
    }
    public MainEntityType getOriginalEntityType() { return originalEntityType; }
    private MainEntityType newEntityType;
    public void setNewEntityType(MainEntityType newEntityType) { this.newEntityType = newEntityType; }
    public MainEntityType getNewEntityType() { return newEntityType; }
}
