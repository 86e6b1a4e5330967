// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends java.util.EventObject {
    public PreOpenFormEventArgs() {
        super(new Object());
    }
    public PreOpenFormEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public FormShowParameter getFormShowParameter() { return null; }
    public Object getSource() { return null; }
}
