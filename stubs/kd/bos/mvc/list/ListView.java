// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mvc.list;

import kd.bos.form.IFormView;

public class ListView implements IFormView {
    public ListView() {
    }
    public String getBillFormId() { return null; }
}
