// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

/** A line series of a chart: its points (name, value, colour). */
public class LineSeries {
    private final String name;
    private final List<Object[]> data = new ArrayList<>();

    public LineSeries() {
        this(null);
    }
    public LineSeries(String name) {
        this.name = name;
    }
    public String getName() { return name; }
    public Object[] addData(String name, Long value, String color) {
        Object[] point = {name, value, color};
        data.add(point);
        return point;
    }
    public List<Object[]> getData() { return data; }

    @Override
    public String toString() {
        List<Object> values = new ArrayList<>();
        data.forEach(point -> values.add(point[1]));
        return name + " " + values;
    }
}
