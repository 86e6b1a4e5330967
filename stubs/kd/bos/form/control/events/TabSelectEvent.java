// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    public TabSelectEvent() {
        super(new Object());
    }
    public TabSelectEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getTabKey() { return null; }
}
