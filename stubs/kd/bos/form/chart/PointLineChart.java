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
    public void addProperty(String a0, Map<String,Object> a1) { }
    public void clearData() { axes.clear(); series.clear(); }
    public LineSeries createSeries(String a0) { LineSeries s = new LineSeries(a0); series.add(s); return s; }
    public Axis createXAxis(String a0, AxisType a1) { Axis a = new Axis(a0, a1); axes.add(a); return a; }
    public Axis createYAxis(String a0, AxisType a1) { Axis a = new Axis(a0, a1); axes.add(a); return a; }
    public List<Axis> getAxes() { return axes; }
    public List<LineSeries> getSeries() { return series; }
    public void refresh() { }
    public void setLegendPropValue(String a0, String a1) { }
    public void setShowLegend(boolean a0) { }

    @Override
    public String toString() {
        return axes.isEmpty() && series.isEmpty() ? "" : "axes " + axes + ", series " + series;
    }
}
