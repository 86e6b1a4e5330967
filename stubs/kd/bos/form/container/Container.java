// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class Container extends Control {
    public Container() {
    }
    public void addClickListener(ClickListener a0) { }
    public void addControls(List<Map<String,Object>> a0) { }
    public void deleteControls(String[] a0) { }
    public List<Control> getItems() { return null; }
}
