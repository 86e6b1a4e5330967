// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextAreaEdit extends Control {
    public TextAreaEdit() {
    }
    public void setFocus(boolean a0) { }
}
