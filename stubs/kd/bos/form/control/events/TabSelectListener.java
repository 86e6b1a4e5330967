// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public interface TabSelectListener {
    default void tabSelected(TabSelectEvent event) { }
}
