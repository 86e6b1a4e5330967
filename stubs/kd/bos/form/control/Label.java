// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;

public class Label extends Control {
    public Label() {
    }
    public void addClickListener(ClickListener a0) { }
    public void setText(String a0) { }
}
