// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

public class FilterValue {
    public FilterValue() {
    }
    public void setValue(String a0) { }
}
