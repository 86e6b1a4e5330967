// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An axis of a chart: its name, type, categories and display properties; only shapes the client. */
public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis() {
        this(null, null);
    }
    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }
    public String getName() { return name; }
    public AxisType getType() { return type; }
    public List<String> getCategorys() { return categorys; }
    public void setCategorys(List<String> categorys) { this.categorys = categorys; }
    public void setPropValue(String key, Object value) { props.put(key, value); }
    public Object getPropValue(String key) { return props.get(key); }

    /** The axis name with its categories (set as categorys or as the data property), if any. */
    @Override
    public String toString() {
        Object data = categorys != null ? categorys : props.get("data");
        return (name == null ? "" : name) + (data == null ? "" : " " + data);
    }
}
