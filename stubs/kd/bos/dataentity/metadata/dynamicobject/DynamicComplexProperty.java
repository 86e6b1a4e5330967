// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicComplexProperty implements IDataEntityProperty {
    public DynamicComplexProperty() {
    }
    public DynamicObjectType getDynamicComplexPropertyType() { return null; }
}
