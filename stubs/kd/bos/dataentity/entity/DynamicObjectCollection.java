// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObjectCollection() {
    }
    public DynamicObject addNew() { return null; }
    public DynamicObjectType getDynamicObjectType() { return null; }
}
