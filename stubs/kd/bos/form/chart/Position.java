// Stand-in for the host platform: a place on a chart.
package kd.bos.form.chart;

public enum Position {
    right, insideBottomRight
}
