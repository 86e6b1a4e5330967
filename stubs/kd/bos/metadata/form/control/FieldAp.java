// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextField;

public class FieldAp {
    public FieldAp() {
    }
    public void setField(TextField a0) { }
    public void setFieldStyle(int a0) { }
    public void setFireUpdEvt(boolean a0) { }
    public void setHeight(LocaleString a0) { }
    public void setId(String a0) { }
    public void setKey(String a0) { }
    public void setName(LocaleString a0) { }
    public void setShowTitle(boolean a0) { }
    public void setWidth(LocaleString a0) { }
}
