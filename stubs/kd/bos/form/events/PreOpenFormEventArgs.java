// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends java.util.EventObject {
    private FormShowParameter formShowParameter;
    private boolean cancel;

    public PreOpenFormEventArgs() {
        super(new Object());
    }
    public PreOpenFormEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) {
        this(source);
        this.formShowParameter = formShowParameter;
    }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
