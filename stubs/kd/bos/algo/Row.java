// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.algo;

import chatbi.host.Conv;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** One row of a DataSet; fields by name (case ignored). */
public class Row {
    private final Map<String, Object> values;

    public Row() {
        this(new LinkedHashMap<>());
    }
    public Row(Map<String, Object> values) {
        this.values = values;
    }
    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }
    public Object get(int index) {
        return values.values().toArray()[index];
    }
    public String getString(String field) { return Conv.str(get(field)); }
    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Conv.lng(v);
    }
    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Conv.lng(v);
    }
    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Conv.bool(v);
    }
    public BigDecimal getBigDecimal(String field) { return Conv.dec(get(field)); }
    public Date getDate(String field) { return Conv.date(get(field)); }
    /** The values by field name (stand-in). */
    public Map<String, Object> values() { return values; }

    @Override
    public boolean equals(Object o) { return o instanceof Row && values.equals(((Row) o).values); }
    @Override
    public int hashCode() { return values.hashCode(); }
    @Override
    public String toString() { return values.toString(); }
}
