// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class CustomEventArgs extends java.util.EventObject {
    private String key;
    private String eventName;
    private String eventArgs;

    public CustomEventArgs() {
        super(new Object());
    }
    public CustomEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        this(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }
    public String getKey() { return key; }
    public String getEventName() { return eventName; }
    public String getEventArgs() { return eventArgs; }
}
