// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property.entryfilter;

import java.util.List;

public class EntryQueryParam {
    public EntryQueryParam() {
    }
    public void setFilterItems(List<EntryFilterItemInfo> a0) { }
}
