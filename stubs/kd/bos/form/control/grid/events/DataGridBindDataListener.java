// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid.events;

public interface DataGridBindDataListener {
    default void dataGridBindData(DataGridBindDataEvent event) { }
}
