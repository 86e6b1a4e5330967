// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bar series of a chart; its properties only shape the client. */
public class BarSeries {
    private final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public BarSeries() {
        this(null);
    }
    public BarSeries(String name) {
        this.name = name;
    }
    public String getName() { return name; }
    public void setBarWidth(String barWidth) { props.put("barWidth", barWidth); }
    public void setPropValue(String key, Object value) { props.put(key, value); }
    public Object getPropValue(String key) { return props.get(key); }

    @Override
    public String toString() {
        return name + " " + props.get("data");
    }
}
