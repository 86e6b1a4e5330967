// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property;

import java.util.List;
import kd.bos.entity.ValueMapItem;

public class ComboProp {
    public ComboProp() {
    }
    public List<ValueMapItem> getComboItems() { return null; }
    public void setComboItems(List<ValueMapItem> a0) { }
}
