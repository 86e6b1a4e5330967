// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property;

public class DecimalProp {
    public DecimalProp() {
    }
    public void setAlias(String a0) { }
    public void setName(String a0) { }
}
