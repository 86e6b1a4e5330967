// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import java.util.List;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public ComboEdit() {
    }
    public Object getProperty() { return null; }
    public void setComboItems(List<ComboItem> a0) { }
    public void setEnable(String a0, boolean a1, int a2) { }
}
