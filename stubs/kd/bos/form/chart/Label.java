// Stand-in for the host platform: a chart label's look; there is no renderer here to use it.
package kd.bos.form.chart;

public class Label {

    public void setShow(boolean show) {
    }

    public void setBackgroundColor(String color) {
    }
}
