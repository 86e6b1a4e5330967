// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {
    void filterGridF7Click(FilterGridF7ClickEvent event);
}
