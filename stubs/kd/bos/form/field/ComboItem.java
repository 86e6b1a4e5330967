// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field: caption and value. */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }
    public ComboItem(LocaleString a0, String a1) {
        this.caption = a0;
        this.value = a1;
    }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString a0) { this.caption = a0; }
    public String getValue() { return value; }
    public void setValue(String a0) { this.value = a0; }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
