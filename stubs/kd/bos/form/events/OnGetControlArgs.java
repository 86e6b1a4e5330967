// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends java.util.EventObject {
    public OnGetControlArgs() {
        super(new Object());
    }
    public OnGetControlArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getKey() { return null; }
    public void setControl(Control a0) { }
}
