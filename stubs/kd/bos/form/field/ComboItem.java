// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    public ComboItem() {
    }
    public ComboItem(LocaleString a0, String a1) {
    }
    public void setCaption(LocaleString a0) { }
    public void setValue(String a0) { }
}
