// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class IFrame extends Control {
    public IFrame() {
    }
    public IFormView getView() { return null; }
    public void setSrc(String a0) { }
}
