// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.ext.form.control;

import java.util.Map;
import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public CustomControl() {
    }
    public void setData(Object a0) { }
}
