// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A filter on the rows an entry shows: all its conditions must hold; without conditions every row shows. */
public class EntryQueryParam {
    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();

    public EntryQueryParam() {
    }
    public List<EntryFilterItemInfo> getFilterItems() { return filterItems; }
    public void setFilterItems(List<EntryFilterItemInfo> filterItems) { this.filterItems = filterItems == null ? new ArrayList<>() : filterItems; }

    /** Whether a row passes; the function gives the row's value of a field key. */
    public boolean matches(Function<String, Object> rowValue) {
        for (EntryFilterItemInfo item : filterItems) {
            if (!item.matches(rowValue.apply(item.getPropName()))) {
                return false;
            }
        }
        return true;
    }
}
