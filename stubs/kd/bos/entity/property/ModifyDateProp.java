// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
    public ModifyDateProp() {
        setKind("datetime");
    }
}
