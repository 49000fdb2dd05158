// Stand-in for the host platform: a bar chart control; keeps its series and axes for the host.
// Its look goes to a renderer, which the stand-in does not have.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class HistogramChart extends Control {

    public final List<BarSeries> series = new ArrayList<>();
    public final List<Axis> xAxes = new ArrayList<>();
    public final List<Axis> yAxes = new ArrayList<>();
    public LocaleString name;

    public HistogramChart(String key) {
        super(key);
    }

    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries bar = new BarSeries(name);
        series.add(bar);
        return bar;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name);
        yAxes.add(axis);
        return axis;
    }

    public void setShowTooltip(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setMargin(Position position, String margin) {
    }

    public void setLegendVertical(boolean vertical) {
    }

    public void refresh() {
    }
}
