// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    public Toolbar() {
    }
    public void addClickListener(ClickListener a0) { }
    public void addUploadListener(UploadListener a0) { }
}
