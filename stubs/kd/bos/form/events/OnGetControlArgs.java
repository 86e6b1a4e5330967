// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends java.util.EventObject {
    private String key;

    public OnGetControlArgs() {
        super(new Object());
    }
    public OnGetControlArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public OnGetControlArgs(Object source, String key) {
        this(source);
        this.key = key;
    }
    public String getKey() { return key; }
    private Control control;
    public void setControl(Control control) { this.control = control; }
    public Control getControl() { return control; }
}
