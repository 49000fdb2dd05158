// Stand-in for the host platform: a bar series; keeps its name and data for the host.
// Its look goes to a renderer, which the stand-in does not have.
package kd.bos.form.chart;

public class BarSeries {

    public final String name;
    public Number[] data = new Number[0];

    public BarSeries(String name) {
        this.name = name;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public void setBarWidth(String width) {
    }

    public void setColor(String color) {
    }

    public void setType(ChartType type) {
    }

    public void setAnimationDuration(int duration) {
    }

    public void setPropValue(String key, Object value) {
    }
}
