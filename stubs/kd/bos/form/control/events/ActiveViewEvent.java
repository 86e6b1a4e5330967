// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class ActiveViewEvent extends java.util.EventObject {
    public ActiveViewEvent() {
        super(new Object());
    }
    public ActiveViewEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getView() { return null; }
}
