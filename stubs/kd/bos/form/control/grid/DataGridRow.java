// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid;

public class DataGridRow {
    public DataGridRow() {
    }
    public Object get() { return null; }
    public void setValue(String a0, Object a1) { }
}
