// Stand-in for the host platform: the kind of a chart series.
package kd.bos.form.chart;

public enum ChartType {
    bar
}
