// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class CustomEventArgs extends java.util.EventObject {
    public CustomEventArgs() {
        super(new Object());
    }
    public CustomEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getEventArgs() { return null; }
    public String getEventName() { return null; }
    public String getKey() { return null; }
}
