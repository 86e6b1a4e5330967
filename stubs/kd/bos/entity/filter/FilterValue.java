// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

public class FilterValue {
    private String value;

    public FilterValue() {
    }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
