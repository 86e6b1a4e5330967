// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends java.util.EventObject {
    public PropertyChangedArgs() {
        super(new Object());
    }
    public PropertyChangedArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public ChangeData[] getChangeSet() { return null; }
    public IDataEntityProperty getProperty() { return null; }
}
