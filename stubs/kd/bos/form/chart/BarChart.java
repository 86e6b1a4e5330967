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
    public void addProperty(String a0, Map<String,Object> a1) { }
    public BarSeries createSeries(String a0) { BarSeries s = new BarSeries(a0); series.add(s); return s; }
    public Axis createXAxis(String a0, AxisType a1) { Axis a = new Axis(a0, a1); axes.add(a); return a; }
    public Axis createYAxis(String a0, AxisType a1) { Axis a = new Axis(a0, a1); axes.add(a); return a; }
    public List<Axis> getAxes() { return axes; }
    public List<BarSeries> getSeries() { return series; }
    public void refresh() { }
    public void setLegendVertical(boolean a0) { }
    public void setShowLegend(boolean a0) { }

    @Override
    public String toString() {
        return axes.isEmpty() && series.isEmpty() ? "" : "axes " + axes + ", series " + series;
    }
}
