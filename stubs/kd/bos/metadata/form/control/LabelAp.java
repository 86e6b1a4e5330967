// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.control;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class LabelAp {
    public LabelAp() {
    }
    public Map<String,Object> createControl() { return null; }
    public void setBackColor(String a0) { }
    public void setFontSize(int a0) { }
    public void setForeColor(String a0) { }
    public void setKey(String a0) { }
    public void setName(LocaleString a0) { }
    public void setParentId(String a0) { }
    public void setRadius(String a0) { }
    public void setStyle(Style a0) { }
}
