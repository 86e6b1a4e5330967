// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid;

import java.util.LinkedHashMap;
import java.util.Map;

/** A row of a data grid: its values by column key. */
public class DataGridRow {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DataGridRow() {
    }
    /** The row's values by column key. */
    public Map<String, Object> get() { return values; }
    public void setValue(String key, Object value) { values.put(key, value); }
}
