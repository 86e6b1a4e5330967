// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
    public CreateDateProp() {
        setKind("datetime");
    }
}
