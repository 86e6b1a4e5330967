// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.container;

import java.util.List;
import java.util.Map;

public class FlexPanelAp {
    public FlexPanelAp() {
    }
    public Object buildRuntimeControl() { return null; }
    public Map<String,Object> createControl() { return null; }
    public List<Object> getItems() { return null; }
    public void setId(String a0) { }
    public void setKey(String a0) { }
}
