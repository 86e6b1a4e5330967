// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    public DynamicObjectType() {
    }
    public DataEntityPropertyCollection getProperties() { return null; }
}
