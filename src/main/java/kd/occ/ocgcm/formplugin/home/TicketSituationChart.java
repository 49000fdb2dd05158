/*
 * Draws a bar chart in the histogramchartap control that compares a sold count and a written-off
 * count for each ticket type, taken from TicketHomeDataHelper.getTicketTypeData. drawChart clears
 * the chart and adds one bar series per Group from getChartData. It then builds a category x axis
 * from the type names and a value y axis, and calls refresh last so every setting is sent
 * together. The two Groups from getDefaultGroups fix the series order and colors. Each series list
 * holds one number per ticket type, in the helper's order.
 */
package kd.occ.ocgcm.formplugin.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.occ.ocgcm.business.helper.TicketHomeDataHelper;

/**
 * 发券、核劵状态对照表
 *
 */
public class TicketSituationChart extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // The chart is drawn only here, when the form's data is created; this class has no other
        // redraw.
        drawChart();
    }

    public void drawChart() {
        // 获取布局位置
        HistogramChart customchart = getMainChart();
        //  每次画图前，先清空其原有数据
        customchart.clearData();
        customchart.setName(new LocaleString("礼券数据柱状图"));
        customchart.setShowTooltip(true);
        customchart.setShowLegend(true);
        customchart.setMargin(Position.right,"80");
        customchart.setLegendVertical(false);

        // Bar values line up with these names by position. getChartData reads getTicketTypeData
        // again, so both reads must return the types in the same order.
        List<String> ticketTypeNames = getTicketTypeNames();
        //获取图表数据
        Map<Group, List<Number>> sortedData = getChartData();
        // LinkedHashMap keeps insertion order, so the sold series is created before the
        // written-off series.
        sortedData.forEach(this::createBarSeries);
        // 添加x轴
        Axis xAxis = createCategoryAxis();
        xAxis.setPosition(Position.insideBottomRight);
        xAxis.setCategorys(ticketTypeNames);

        // rotate 50 tilts each category label; the axisTick interval 0 set in createCategoryAxis
        // gives every ticket type its own tick.
        Map<String, Object> axisLabel = new HashMap<>(0);
        // 设置标签旋转角度
        axisLabel.put("rotate", 50);
        // 设置坐标轴线样式
        axisLabel.put("type", "shadow");
        // 显示坐标轴刻度值
        axisLabel.put("show", Boolean.TRUE);
        xAxis.setPropValue("axisLabel", axisLabel);
        // 添加y轴
        Axis yAxis = createValueAxis();
        // 设置标签格式
        Map<String, Object> valueAxisLabel = new HashMap<>(0);
        // The {value} formatter prints the raw number. The minInterval of 1 below keeps the steps
        // whole, since the values are ticket counts.
        valueAxisLabel.put("formatter", "{value}");
        yAxis.setPropValue("axisLabel", valueAxisLabel);
        // 设置步长为1
        yAxis.setPropValue("minInterval", 1);
        // 设置虚线
        Map<String, Object> yAxisPointer = new HashMap<>(0);
        yAxisPointer.put("show", Boolean.TRUE);
        yAxisPointer.put("type", "line");

        // While hovering, the pointer's value label on the y axis shows on a black background.
        Label yAxisLabel = new Label();
        yAxisLabel.setShow(true);
        yAxisLabel.setBackgroundColor("black");
        yAxisPointer.put("axisLabel", yAxisLabel);

        Map<String, Object> lineStyle = new HashMap<>(0);
        lineStyle.put("type", "dotted");
        yAxisPointer.put("lineStyle", lineStyle);

        // With triggerTooltip false, moving the pointer does not by itself open the tooltip.
        yAxisPointer.put("triggerTooltip", Boolean.FALSE);
        yAxis.setPropValue("axisPointer", yAxisPointer);

        //刷新
        customchart.refresh();
    }

    /**
     * 生成bar series
     *
     * @param group
     * @param data
     */
    private void createBarSeries(Group group, List<Number> data) {
        // The series takes its name, color and type from the Group. yAxisIndex 0 puts both series
        // on the single y axis.
        BarSeries barSeries = getMainChart().createBarSeries(group.groupName);
        barSeries.setBarWidth("25px");
        barSeries.setColor(group.color);
        barSeries.setType(group.chartType);
        barSeries.setAnimationDuration(2000);
        barSeries.setPropValue("yAxisIndex", group.yAxisIndex);
        // data has one entry per ticket type, in the same order as the x axis categories.
        barSeries.setData(data.toArray(new Number[0]));
    }

    /**
     * 获取礼券名称
     * @return 礼券名称
     */
    private List<String> getTicketTypeNames() {
        // Each map must carry a non-null name, or toString throws.
        List<Map<String, Object>> result = TicketHomeDataHelper.getTicketTypeData();
        List<String> ticketTypeNames = new ArrayList<>(result.size());
        for (Map<String, Object> map : result) {
            ticketTypeNames.add(map.get("name").toString());
        }
        return ticketTypeNames;
    }

    /**
     * Builds two parallel lists from one read of the helper data: sold counts from publishnumber
     * and written-off counts from writeoffnember, with null stored as 0. Example: the rows
     * {publishnumber 5, writeoffnember null} and {publishnumber 2, writeoffnember 1} give [5, 2]
     * and [0, 1].
     */
    private Map<Group, List<Number>> getChartData() {
        Map<Group, List<Number>> summaryResult = new LinkedHashMap<>();
        List<Group> groups = getDefaultGroups();
        List<Number> publishNumbers = new ArrayList<>();
        List<Map<String, Object>> result = TicketHomeDataHelper.getTicketTypeData();
        for (Map<String, Object> map : result) {
            if (map.get("publishnumber") == null) {
                publishNumbers.add(0);
                continue;
            }
            // The value is parsed through toString, so any whole number or numeric text works. A
            // decimal such as 2.5 makes Long.parseLong throw.
            publishNumbers.add(Long.parseLong(map.get("publishnumber").toString()));
        }
        summaryResult.put(groups.get(0), publishNumbers);

        List<Number> writeOffNumbers = new ArrayList<>();
        for (Map<String, Object> map : result) {
            if (map.get("writeoffnember") == null) {
                writeOffNumbers.add(0);
                continue;
            }
            writeOffNumbers.add(Long.parseLong(map.get("writeoffnember").toString()));
        }
        summaryResult.put(groups.get(1), writeOffNumbers);
        return summaryResult;
    }

    /**
     * 创建x轴文字显示
     *
     * @return xAxis
     */
    private Axis createCategoryAxis() {
        // A category axis places one slot per name. Setting axisTick interval 0 draws a tick at
        // every category instead of letting the chart skip some.
        Axis axis = getMainChart().createXAxis("礼券类型", AxisType.category);
        Map<String, Object> axisTick = new HashMap<>(0);
        axisTick.put("interval", 0);
        axis.setPropValue("axisTick", axisTick);
        setLineColor(axis);
        return axis;
    }

    /**
     * 创建y轴刻度显示
     *
     * @return valueAxis
     */
    private Axis createValueAxis() {
        // The value axis uses light dotted split lines. It also turns the tooltip on again, the
        // same setting drawChart already made.
        Axis axis = getMainChart().createYAxis("数目/张", AxisType.value);

        Map<String, Object> axisTick = new HashMap<>(0);
        axis.setPropValue("axisTick", axisTick);

        // 设置虚线
        Map<String, Object> splitLine = new HashMap<>(0);
        Map<String, Object> lineStyle = new HashMap<>(0);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        // 设置轴线
        setLineColor(axis);
        getMainChart().setShowTooltip(true);

        return axis;
    }

    /**
     * Used by both axes, so the x and y axis lines share the same gray.
     */
    private void setLineColor(Axis axis) {
        Map<String, Object> axisLineMap = new HashMap<>(0);
        Map<String, Object> lineStyleMap = new HashMap<>(0);
        lineStyleMap.put("color", "#b2b2b2");
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    /**
     * The control is looked up by key on each call. Every helper here goes through this method, so
     * they all act on the same chart.
     */
    private HistogramChart getMainChart() {
        return (HistogramChart) this.getControl("histogramchartap");
    }

    private List<Group> getDefaultGroups() {
        // Only two groups are added, and getChartData reads them by index 0 and 1, so their order
        // matters.
        List<Group> defaultGroupList = new ArrayList<>(4);
        // Both groups use bar type and yAxisIndex 0; only the name and color differ.
        defaultGroupList.add(new Group("发售数", "#648cf9", ChartType.bar, 0));
        defaultGroupList.add(new Group("核销数", "#48a4f6", ChartType.bar, 0));
        return defaultGroupList;
    }

    /**
     * Group has no equals or hashCode, so as a map key it matches by identity only. Every
     * getChartData call makes new instances.
     */
    static class Group {
        /**
         * 分组名
         */
        private final String groupName;
        /**
         * 颜色
         */
        private final String color;
        /**
         * 图表类型
         */
        private final ChartType chartType;
        /**
         * 纵轴坐标系号
         */
        private final Integer yAxisIndex;

        public Group(
                String groupName,
                String color,
                ChartType chartType,
                Integer yAxisIndex) {
            this.groupName = groupName;
            this.color = color;
            this.chartType = chartType;
            this.yAxisIndex = yAxisIndex;
        }

        @Override
        public String toString() {
            return "Group{" +
                    "groupName='" + groupName + '\'' +
                    ", color='" + color + '\'' +
                    ", chartType=" + chartType +
                    ", yAxisIndex=" + yAxisIndex +
                    '}';
        }
    }
}
