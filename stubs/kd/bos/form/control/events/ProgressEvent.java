// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class ProgressEvent extends java.util.EventObject {
    public ProgressEvent() {
        super(new Object());
    }
    public ProgressEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public void setProgress(int a0) { }
}
