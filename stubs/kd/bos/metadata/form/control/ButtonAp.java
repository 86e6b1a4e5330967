// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.control;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class ButtonAp {
    public ButtonAp() {
    }
    public Map<String,Object> createControl() { return null; }
    public String getKey() { return null; }
    public Object getOperationKey() { return null; }
    public void setId(String a0) { }
    public void setKey(String a0) { }
    public void setName(LocaleString a0) { }
    public void setOperationKey(String a0) { }
}
