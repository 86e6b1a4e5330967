// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list.events;

public class ListRowClickEvent extends java.util.EventObject {
    public ListRowClickEvent() {
        super(new Object());
    }
    public ListRowClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
}
