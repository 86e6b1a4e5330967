// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    public UserProp() {
        setKind("basedata");
    }
}
