// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.ext.form.control;

import java.util.List;
import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    public AnchorControl() {
    }
    public void addItems(List<AnchorItems> a0) { }
    public void setHighlight(boolean a0) { }
}
