// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class ProgressEvent extends java.util.EventObject {
    private int progress;

    public ProgressEvent() {
        super(new Object());
    }
    public ProgressEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public ProgressEvent(Object source, int progress) {
        this(source);
        this.progress = progress;
    }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
}
