// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {
    public Button() {
    }
    public void addItemClickListener(ItemClickListener a0) { }
    public void click() { }
    public void setKey(String a0) { }
    public void setOperationKey(Object a0) { }
    public void setView(IFormView a0) { }
}
