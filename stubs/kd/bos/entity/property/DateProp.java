// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public DateProp() {
        setKind("date");
    }
}
