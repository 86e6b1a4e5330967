// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class BeforeBindDataEvent extends java.util.EventObject {
    public BeforeBindDataEvent() {
        super(new Object());
    }
    public BeforeBindDataEvent(Object source) {
        super(source == null ? new Object() : source);
    }
}
