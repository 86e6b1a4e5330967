// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    public TextEdit() {
    }
    public void addButtonClickListener(ClickListener a0) { }
    public LocaleString getDisplayName() { return null; }
    public void setCaption(LocaleString a0) { }
    public void setEnable(String a0, boolean a1, int a2) { }
    public void setKey(String a0) { }
    public void setView(IFormView a0) { }
}
