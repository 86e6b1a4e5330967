// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.Control;

/** A line chart; drawing happens on the client, so the stand-in keeps the axes and series it is given. */
public class PointLineChart extends Control {
    private final List<Axis> axes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();

    public PointLineChart() {
    }
    /**
     * addProperty, refresh and the legend setters do nothing in this stub, while the host sends
     * them on to the client.
     */
    public void addProperty(String key, Map<String,Object> value) { }
    public void clearData() { axes.clear(); series.clear(); }
    public LineSeries createSeries(String name) { LineSeries s = new LineSeries(name); series.add(s); return s; }
    public Axis createXAxis(String name, AxisType type) { Axis a = new Axis(name, type); axes.add(a); return a; }
    public Axis createYAxis(String name, AxisType type) { Axis a = new Axis(name, type); axes.add(a); return a; }
    public List<Axis> getAxes() { return axes; }
    public List<LineSeries> getSeries() { return series; }
    public void refresh() { }
    public void setLegendPropValue(String key, String value) { }
    public void setShowLegend(boolean showLegend) { }

    @Override
    public String toString() {
        return axes.isEmpty() && series.isEmpty() ? "" : "axes " + axes + ", series " + series;
    }
}
