// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    public BasedataProp() {
        setKind("basedata");
    }
}
