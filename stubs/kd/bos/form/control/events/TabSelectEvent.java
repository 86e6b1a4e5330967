// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    private String tabKey;

    public TabSelectEvent() {
        super(new Object());
    }
    public TabSelectEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public TabSelectEvent(Object source, String tabKey) {
        this(source);
        this.tabKey = tabKey;
    }
    public String getTabKey() { return tabKey; }
}
