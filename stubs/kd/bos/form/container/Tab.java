// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    public Tab() {
    }
    public void activeTab(String a0) { }
    public void addTabSelectListener(TabSelectListener a0) { }
    public String getCurrentTab() { return null; }
}
