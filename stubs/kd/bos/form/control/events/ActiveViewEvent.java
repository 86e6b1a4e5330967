// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class ActiveViewEvent extends java.util.EventObject {
    private String view;

    public ActiveViewEvent() {
        super(new Object());
    }
    public ActiveViewEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public ActiveViewEvent(Object source, String view) {
        this(source);
        this.view = view;
    }
    public String getView() { return view; }
}
