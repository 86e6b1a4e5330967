// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: while started, each tick asks the progress listeners for the progress. */
public class ProgressBar extends Control {
    private boolean started;
    private int percent;

    public ProgressBar() {
    }
    public void addProgressListener(ProgresssListener listener) { addListener(ProgresssListener.class, listener); }
    public void start() { started = true; }
    public void stop() { started = false; }
    public boolean isStarted() { return started; }
    public int getPercent() { return percent; }

    /** Host side: one tick of a started bar; returns the progress the listeners report. */
    public int tick() {
        ProgressEvent event = new ProgressEvent(this, percent);
        for (ProgresssListener listener : getListeners(ProgresssListener.class)) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
        return percent;
    }

    @Override
    public String toString() {
        return (started ? "started " : "stopped ") + percent + "%";
    }
}
