// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends java.util.EventObject {
    private IDataEntityProperty property;
    private ChangeData[] changeSet;

    public PropertyChangedArgs() {
        super(new Object());
    }
    public PropertyChangedArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public PropertyChangedArgs(Object source, IDataEntityProperty property, ChangeData[] changeSet) {
        this(source);
        this.property = property;
        this.changeSet = changeSet;
    }
    public IDataEntityProperty getProperty() { return property; }
    public ChangeData[] getChangeSet() { return changeSet; }
}
