// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.Control;

/** A bar chart; drawing happens on the client, so the stand-in keeps the axes and series it is given. */
public class BarChart extends Control {
    private final List<Axis> axes = new ArrayList<>();
    private final List<BarSeries> series = new ArrayList<>();

    public BarChart() {
    }
    /**
     * addProperty, refresh and the legend setters do nothing in this stub, while the host sends
     * them on to the client.
     */
    public void addProperty(String key, Map<String,Object> value) { }
    public BarSeries createSeries(String name) { BarSeries s = new BarSeries(name); series.add(s); return s; }
    public Axis createXAxis(String name, AxisType type) { Axis a = new Axis(name, type); axes.add(a); return a; }
    public Axis createYAxis(String name, AxisType type) { Axis a = new Axis(name, type); axes.add(a); return a; }
    public List<Axis> getAxes() { return axes; }
    public List<BarSeries> getSeries() { return series; }
    public void refresh() { }
    public void setLegendVertical(boolean vertical) { }
    public void setShowLegend(boolean showLegend) { }

    @Override
    public String toString() {
        return axes.isEmpty() && series.isEmpty() ? "" : "axes " + axes + ", series " + series;
    }
}
