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
    public void setBarWidth(String a0) { props.put("barWidth", a0); }
    public void setPropValue(String a0, Object a1) { props.put(a0, a1); }
    public Object getPropValue(String a0) { return props.get(a0); }

    @Override
    public String toString() {
        return name + " " + props.get("data");
    }
}
