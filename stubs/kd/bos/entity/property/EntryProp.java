// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp() {
        setKind("entry");
    }
}
