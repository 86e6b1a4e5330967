// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.algo;

public class Row {
    public Row() {
    }
    public Object get(String a0) { return null; }
    public Long getLong(String a0) { return null; }
    public String getString(String a0) { return null; }
}
