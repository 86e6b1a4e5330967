// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    public ProgressBar() {
    }
    public void addProgressListener(ProgresssListener a0) { }
    public void start() { }
    public void stop() { }
}
