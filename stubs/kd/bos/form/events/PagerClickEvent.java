// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class PagerClickEvent extends java.util.EventObject {
    public PagerClickEvent() {
        super(new Object());
    }
    public PagerClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
}
