/*
 * Fills a dashboard form for one agent, whose id comes from the custom show parameter
 * agentInfo_agentBaseId, with count labels, two top-ten bar charts and two trend line charts. When
 * new data is created, both listboxes get DAY, WEEK and MONTH items with MONTH active, and both
 * trend charts are drawn for MONTH. After binding, the total, 30-day and 7-day counts are written
 * to labels and the two bar charts are drawn. A click in either listbox redraws only the trend
 * chart tied to that listbox. Each trend refresh turns the granularity into query ranges with
 * generateTimeRanges and builds fixed axis labels with getDayList, then maps the service rows onto
 * those labels and fills gaps with zero.
 */
package kd.ai.chatbi.plugin.card;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.AgentActivateTendDTO;
import kd.ai.chatbi.common.AgentProblemTopTenDTO;
import kd.ai.chatbi.common.DateFormatUtil;
import kd.ai.chatbi.common.TimeRange;
import kd.ai.chatbi.common.UserTrendListboxEnum;
import kd.ai.chatbi.service.AgentOperationsManagementService;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.DateUtils;

/**
 * The plugin registers itself as the click listener of both listboxes, so one listboxClick method
 * serves both and must tell them apart by source key.
 */
public class CbiAgentOperationMangerPlugin extends AbstractFormPlugin implements ListboxClickListener {
    private static final String LABEL_COUNT_USER = "label_count_user";
    private static final String LABEL_COUNT_PROBLEM = "label_count_problem";
    private static final String LABEL_COUNT_USER_Thirty_day = "label_count_user_30_day";
    private static final String LABEL_COUNT_PROBLEM_Thirty_day = "label_count_problem_30";
    private static final String LABEL_COUNT_USER_SEVEN_day = "label_count_user_7_day";
    private static final String LABEL_COUNT_PROBLEM_SEVEN_day = "label_count_problem_7_day";
    /**
     * BAR_CHART_TAP shows the all-time top list and BAR_CHART_TAP_ONE shows the list for the last
     * 30 days.
     */
    private static final String BAR_CHART_TAP = "barchartap";
    private static final String BAR_CHART_TAP_ONE = "barchartap1";
    /** 折线图控件 key */
    private static final String LINE_CHART_KEY = "pointlinechartap";
    /** 折线图控件 key */
    private static final String LINE_CHART_KEY_SECOND = "pointlinechartap1";
    /** 列表框控件 key */
    private static final String LISTBOX_KEY = "listboxap";
    /** 列表框控件 key */
    private static final String LISTBOX_KEY_SECOND = "listboxap1";
    /**
     * Granularity used for the first draw of both trend charts; it matches the item that
     * setListBox and setListBoxSecond activate, so the highlighted item and the drawn chart agree.
     */
    private static final String DEFAULT_LISTBOX_VALUE = "MONTH";
    /**
     * Used by getDayList: month labels carry only year and month, while week and day labels carry
     * the full day. These labels must equal the keys that doRefreshThrid and doRefreshFourth build
     * from service dates, or every point becomes zero.
     */
    private DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Either listbox may be absent from the layout. Only a listbox that is present gets this
        // plugin as its listener.
        Listbox listbox = this.getControl(LISTBOX_KEY);
        Listbox listbox1 = this.getControl(LISTBOX_KEY_SECOND);
        if (null != listbox) {
            listbox.addListboxClickListener(this);
        }
        if (null != listbox1) {
            listbox1.addListboxClickListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Copies the agent id into the agentid field before binding; a missing parameter stores
        // null.
        Object agentBaseId = this.getView().getFormShowParameter().getCustomParam("agentInfo_agentBaseId");
        this.getModel().setValue("agentid", agentBaseId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object agentBaseId = this.getView().getFormShowParameter().getCustomParam("agentInfo_agentBaseId");
        // The four refreshes are independent, and each one queries the service and writes only to
        // its own controls.
        if (agentBaseId != null) {
            doRefreshFirst(agentBaseId.toString());
            doRefreshSecond(agentBaseId.toString());
            doRefreshFive(agentBaseId.toString());
            doRefreshSix(agentBaseId.toString());
        }
    }

    /**
     * 刷新 第一排数据
     *
     */
    private void doRefreshFirst(String agentId) {

        // All-time totals for the agent, with no date window.
        Long userCount = AgentOperationsManagementService.getAgentCountUser(agentId);
        Long userCountProblem = AgentOperationsManagementService.getAgentCountProblem(agentId);

        setLabelText(userCountProblem, LABEL_COUNT_PROBLEM);
        setLabelText(userCount, LABEL_COUNT_USER);
    }

    private void doRefreshSecond(String agentId) {
        // Both windows end at the current moment rather than at midnight: one starts 30 days back
        // and the other 7 days back. The same two service methods run for each window, and only
        // the dates passed differ.
        Date startTimeMonth = DateUtils.addDays(new Date(), -30);
        Date endTimeMonth = new Date(); // 当前时间
        Long userCountThirty = AgentOperationsManagementService.getAgentActivateUser(agentId, startTimeMonth, endTimeMonth);
        Long problemCountThirty = AgentOperationsManagementService.getAgentCountProblemLastThirtyDay(agentId, startTimeMonth, endTimeMonth);
        Date startTimeDay = DateUtils.addDays(new Date(), -7);
        Date endTimeDay = new Date(); // 当前时间
        Long userCountSeven = AgentOperationsManagementService.getAgentActivateUser(agentId, startTimeDay, endTimeDay);
        Long problemCountSeven = AgentOperationsManagementService.getAgentCountProblemLastThirtyDay(agentId, startTimeDay, endTimeDay);
        setLabelText(userCountThirty, LABEL_COUNT_USER_Thirty_day);
        setLabelText(problemCountThirty, LABEL_COUNT_PROBLEM_Thirty_day);
        setLabelText(userCountSeven, LABEL_COUNT_USER_SEVEN_day);
        setLabelText(problemCountSeven, LABEL_COUNT_PROBLEM_SEVEN_day);
    }

    private void doRefreshFive(String agentId) {
        List<AgentProblemTopTenDTO> data = AgentOperationsManagementService.queryAgentActivateTopTen(agentId);
        // Sorted in place in ascending order of problem count, so list order becomes category
        // order on the Y axis. For example, counts 3, 9, 5 end up ordered 3, 5, 9, and the largest
        // count is the last category.
        data.sort(Comparator.comparingInt(AgentProblemTopTenDTO::getProblemTotalNum));
        buildChartOne(data);
    }

    private void doRefreshSix(String agentId) {
        Date startTimeMonth = DateUtils.addDays(new Date(), -30);
        Date endTimeMonth = new Date(); // 当前时间
        // The same top list as doRefreshFive, but limited to the last 30 days up to now and drawn
        // into the second bar chart.
        List<AgentProblemTopTenDTO> data = AgentOperationsManagementService.queryAgentActivateTopTenLastThirtyDay(agentId, startTimeMonth, endTimeMonth);
        data.sort(Comparator.comparingInt(AgentProblemTopTenDTO::getProblemTotalNum));
        buildChartSecond(data);
    }

    private void setLabelText(Long num, String labelKey) {
        Label label = this.getControl(labelKey);
        // A label missing from the layout is skipped without error.
        if (label != null) {
            label.setText(String.valueOf(num));
        }
    }

    /**
     * 构建图表
     *
     * @param data 图表数据
     */
    private void buildChartOne(List<AgentProblemTopTenDTO> data) {

        BarChart barChart = this.getControl(BAR_CHART_TAP);

        // An empty or null result returns before any property is set, so the chart keeps its prior
        // state.
        if (data == null || data.isEmpty()) {
            // 无数据时不渲染图表
            return;
        }

        // 准备数据列表
        List<String> userNames = new ArrayList<>(data.size());
        List<Integer> problemCounts = new ArrayList<>(data.size());

        // Names and counts are filled in the same pass, so index i of userNames labels bar i of
        // problemCounts; the Y axis data and the series data below rely on this pairing.
        for (AgentProblemTopTenDTO dto : data) {
            userNames.add(dto.getUserName());
            problemCounts.add(dto.getProblemTotalNum());
        }

        // 设置 Tooltip
        Map<String, Object> tooltip = new HashMap<>();
        tooltip.put("trigger", "item");
        Map<String, Object> axisPointer = new HashMap<>();
        axisPointer.put("type", "none");
        tooltip.put("axisPointer", axisPointer);
        barChart.addProperty("tooltip", tooltip);

        // 设置横轴（X轴） - 数值轴
        Axis xAxis = barChart.createXAxis("问答数", AxisType.value);
        // 配置横轴标签间距
        Map<String, Object> axisLabel = new HashMap<>();
        axisLabel.put("margin", 10); // 设置标签间距
        axisLabel.put("show", true); // 显示标签
        xAxis.setPropValue("axisLabel", axisLabel);
        xAxis.setPropValue("axisTick", Collections.singletonMap("show", false)); // 隐藏刻度
        xAxis.setPropValue("splitLine", Collections.singletonMap("show", false)); // 隐藏网格线

        // 设置纵轴（Y轴） - 类目轴（用户名称）
        Axis yAxis = barChart.createYAxis("", AxisType.category);
        // Categories sit on the Y axis and values on the X axis, which lays the bars out
        // horizontally.
        yAxis.setPropValue("data", userNames); // 将用户名设为Y轴类目

        // 设置图表内部的grid布局
        Map<String, Object> grid = new HashMap<>();
        grid.put("left", "10%");
        grid.put("right", "10%");
        grid.put("top", "12%");
        grid.put("containLabel", true); // 坐标轴标签包含在网格内
        barChart.addProperty("grid", grid);

        // 创建系列
        BarSeries series = barChart.createSeries("问答数");
        series.setPropValue("type", "bar");
        series.setPropValue("data", problemCounts);
        series.setBarWidth("12px");

        // 配置系列项样式
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("color", "#64dfd8");
        series.setPropValue("itemStyle", itemStyle);

        // 配置系列标签样式
        Map<String, Object> label = new HashMap<>();
        label.put("show", true);
        // Each bar shows its count at its right end.
        label.put("position", "right");
        label.put("fontSize", 12);
        label.put("color", "#333");
        series.setPropValue("label", label);

        // 设置图例
        barChart.setShowLegend(false);
        // 设置图例为纵向显示
        barChart.setLegendVertical(true);

        // 刷新图表
        barChart.refresh();
    }

    private void buildChartSecond(List<AgentProblemTopTenDTO> data) {

        // Same layout as buildChartOne; only the target control differs.
        BarChart barChart = this.getControl(BAR_CHART_TAP_ONE);

        if (data == null || data.isEmpty()) {
            // 无数据时不渲染图表
            return;
        }

        // 准备数据列表
        List<String> userNames = new ArrayList<>(data.size());
        List<Integer> problemCounts = new ArrayList<>(data.size());

        for (AgentProblemTopTenDTO dto : data) {
            userNames.add(dto.getUserName());
            problemCounts.add(dto.getProblemTotalNum());
        }

        // 设置 Tooltip
        Map<String, Object> tooltip = new HashMap<>();
        tooltip.put("trigger", "item");
        Map<String, Object> axisPointer = new HashMap<>();
        axisPointer.put("type", "none");
        tooltip.put("axisPointer", axisPointer);
        barChart.addProperty("tooltip", tooltip);

        // 设置横轴（X轴） - 数值轴
        Axis xAxis = barChart.createXAxis("问答数", AxisType.value);
        // 配置横轴标签间距
        Map<String, Object> axisLabel = new HashMap<>();
        axisLabel.put("margin", 10); // 设置标签间距
        axisLabel.put("show", true); // 显示标签
        xAxis.setPropValue("axisLabel", axisLabel);
        xAxis.setPropValue("axisTick", Collections.singletonMap("show", false)); // 隐藏刻度
        xAxis.setPropValue("splitLine", Collections.singletonMap("show", false)); // 隐藏网格线

        // 设置纵轴（Y轴） - 类目轴（用户名称）
        Axis yAxis = barChart.createYAxis("", AxisType.category);
        yAxis.setPropValue("data", userNames); // 将用户名设为Y轴类目

        // 设置图表内部的grid布局
        Map<String, Object> grid = new HashMap<>();
        grid.put("left", "10%");
        grid.put("right", "10%");
        grid.put("top", "12%");
        grid.put("containLabel", true); // 坐标轴标签包含在网格内
        barChart.addProperty("grid", grid);

        // 创建系列
        BarSeries series = barChart.createSeries("问答数");
        series.setPropValue("type", "bar");
        series.setPropValue("data", problemCounts);
        series.setBarWidth("12px");

        // 配置系列项样式
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("color", "#64dfd8");
        series.setPropValue("itemStyle", itemStyle);

        // 配置系列标签样式
        Map<String, Object> label = new HashMap<>();
        label.put("show", true);
        label.put("position", "right");
        label.put("fontSize", 12);
        label.put("color", "#333");
        series.setPropValue("label", label);

        // 设置图例
        barChart.setShowLegend(false);
        // 设置图例为纵向显示
        barChart.setLegendVertical(true);

        // 刷新图表
        barChart.refresh();
    }

    private void setListBox() {
        Listbox listbox = this.getControl(LISTBOX_KEY);
        if (listbox != null) {
            List<ListboxItem> itemList = new ArrayList<>(16);
            itemList.add(new ListboxItem(UserTrendListboxEnum.DAY.name(), "日活"));
            itemList.add(new ListboxItem(UserTrendListboxEnum.WEEK.name(), "周活"));
            itemList.add(new ListboxItem(UserTrendListboxEnum.MONTH.name(), "月活"));
            listbox.addItems(itemList);
            // The activated id must equal DEFAULT_LISTBOX_VALUE, which createNewData uses for the
            // first draw.
            listbox.activeItem("MONTH");
        }
    }

    private void setListBoxSecond() {
        Listbox listbox1 = this.getControl(LISTBOX_KEY_SECOND);
        if (listbox1 != null) {
            List<ListboxItem> itemList1 = new ArrayList<>(16);
            itemList1.add(new ListboxItem(UserTrendListboxEnum.DAY.name(), "日活"));
            itemList1.add(new ListboxItem(UserTrendListboxEnum.WEEK.name(), "周活"));
            itemList1.add(new ListboxItem(UserTrendListboxEnum.MONTH.name(), "月活"));
            listbox1.addItems(itemList1);
            listbox1.activeItem("MONTH");
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // Listbox items are added before the agent check, so they exist even when no agent id is
        // passed.
        setListBox();
        setListBoxSecond();
        // 初始化数据
        Object agentBaseId = this.getView().getFormShowParameter().getCustomParam("agentInfo_agentBaseId");
        if (agentBaseId == null) {
            return;
        }
        // 刷新使用者趋势
        doRefreshThrid(DEFAULT_LISTBOX_VALUE, agentBaseId.toString());
        // 刷新问答趋势
        doRefreshFourth(DEFAULT_LISTBOX_VALUE, agentBaseId.toString());
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String itemId = listboxEvent.getItemId();
        // Without agentInfo_agentBaseId there is no agent to query, so the click is ignored.
        Object agentBaseId = this.getView().getFormShowParameter().getCustomParam("agentInfo_agentBaseId");
        if (agentBaseId == null) {
            return;
        }
        // The source is cast to Listbox. The literal keys below equal LISTBOX_KEY_SECOND and
        // LISTBOX_KEY: the second listbox drives the question trend and the first drives the user
        // trend.
        Listbox source = (Listbox) listboxEvent.getSource();
        if (source.getKey().equals("listboxap1")) {
            doRefreshFourth(itemId, agentBaseId.toString());
        }
        if (source.getKey().equals("listboxap")) {
            doRefreshThrid(itemId, agentBaseId.toString());
        }
    }

    private void doRefreshThrid(String itemId, String agentId) {
        LocalDate now = LocalDate.now();
        // Both dates start at the current moment. If itemId matches none of the three names they
        // stay that way, and generateTimeRanges falls to its daily branch and returns a single
        // range.
        Date beginDate = new Date();
        Date endDate = new Date();
        String dateFormatter = "yyyy-MM-dd";

        if (UserTrendListboxEnum.MONTH.name().equals(itemId)) {
            // Query window: eleven months back to today's local midnight for MONTH, twelve weeks
            // back for WEEK and six weeks back for DAY. With these bounds generateTimeRanges yields
            // 12 monthly ranges, 13 weekly ranges (the week labels are the last 12 Sundays up to
            // today, so the oldest falls in the week twelve weeks back), or 43 daily ranges (42
            // days plus today). The chart shows 12, 12 and 30 labels respectively.
            beginDate = Date.from(now.minusMonths(11).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            endDate = Date.from(now.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            dateFormatter = "yyyy-MM";
        } else if (UserTrendListboxEnum.WEEK.name().equals(itemId)) {
            beginDate = Date.from(now.minusWeeks(12).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            endDate = Date.from(now.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        } else if (UserTrendListboxEnum.DAY.name().equals(itemId)) {
            beginDate = Date.from(now.minusWeeks(6).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            endDate = Date.from(now.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        }
        // The service receives both the granularity and the ranges, but its rows are matched to
        // chart labels by formatted date text only.
        List<TimeRange> timeRanges = generateTimeRanges(itemId, beginDate, endDate);
        List<AgentActivateTendDTO> data = AgentOperationsManagementService.queryAgentActivateTendData(itemId, timeRanges, agentId);
        List<Long> totalData = new ArrayList<>();
        Map<String, AgentActivateTendDTO> map = new HashMap<>();
        String finalDateFormatter = dateFormatter;
        // Rows are keyed by their date, formatted with the pattern for the granularity. Two rows
        // with the same key leave only the later one in the map.
        data.forEach(u -> {
            AgentActivateTendDTO dto = map.put(DateFormatUtil.format(u.getDate(), finalDateFormatter), u);
        });
        List<String> dayList = getDayList(itemId);
        // getDayList returns the newest label first; reversing it puts the oldest label at the
        // left of the X axis.
        Collections.reverse(dayList);
        // One value per label, with 0 for a label that has no row, so totalData always matches
        // dayList in length and order. For MONTH with a row only for the current month, the eleven
        // earlier points are 0.
        for (String day : dayList) {
            if (map.containsKey(day)) {
                AgentActivateTendDTO userTendDTO = map.get(day);
                totalData.add(userTendDTO.getTotalProblemNum());
            } else {
                totalData.add(0L);
            }
        }
        buildChart(totalData, dayList);
    }

    private void doRefreshFourth(String itemId, String agentId) {
        LocalDate now = LocalDate.now();
        Date beginDate = new Date();
        Date endDate = new Date();
        String dateFormatter = "yyyy-MM-dd";

        if (UserTrendListboxEnum.MONTH.name().equals(itemId)) {
            beginDate = Date.from(now.minusMonths(11).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            endDate = Date.from(now.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            dateFormatter = "yyyy-MM";
        } else if (UserTrendListboxEnum.WEEK.name().equals(itemId)) {
            beginDate = Date.from(now.minusWeeks(12).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            endDate = Date.from(now.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        } else if (UserTrendListboxEnum.DAY.name().equals(itemId)) {
            beginDate = Date.from(now.minusWeeks(6).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            endDate = Date.from(now.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        }
        List<TimeRange> timeRanges = generateTimeRanges(itemId, beginDate, endDate);
        // Only this service call and the target chart differ from doRefreshThrid; the date bounds,
        // label matching and zero filling are the same.
        List<AgentActivateTendDTO> data = AgentOperationsManagementService.queryAgentActivateTendQuestionData(itemId, timeRanges, agentId);
        List<Long> totalData = new ArrayList<>();
        Map<String, AgentActivateTendDTO> map = new HashMap<>();
        String finalDateFormatter = dateFormatter;
        data.forEach(u -> {
            AgentActivateTendDTO dto = map.put(DateFormatUtil.format(u.getDate(), finalDateFormatter), u);
        });
        List<String> dayList = getDayList(itemId);
        Collections.reverse(dayList);
        for (String day : dayList) {
            if (map.containsKey(day)) {
                AgentActivateTendDTO userTendDTO = map.get(day);
                totalData.add(userTendDTO.getTotalProblemNum());
            } else {
                totalData.add(0L);
            }
        }
        buildChartSecond(totalData, dayList);
    }

    /**
     * 构建图表
     *
     * @param totalData 总用户数据
     * @param dayList   横轴日期列表
     */
    private void buildChart(List<Long> totalData, List<String> dayList) {
        PointLineChart lineChart = this.getControl(LINE_CHART_KEY);
        // Cleared first because every listbox click rebuilds this same control.
        lineChart.clearData();
        // 设置提示框样式为API可用属性
        Map<String, Object> toolTip = new HashMap<>();
        toolTip.put("trigger", "axis"); // 坐标轴触发
        lineChart.addProperty("tooltip", toolTip);
        // 设置图例样式
        lineChart.setShowLegend(true); // 显示图例
        lineChart.setLegendPropValue("left", "center"); // 图例居中显示
        Map<String, Object> grid = new HashMap<>();
        grid.put("left", "4%");
        grid.put("right", "4%");
        grid.put("bottom", "8%");
        grid.put("top", "15%");
        grid.put("containLabel", true);
        lineChart.addProperty("grid", grid);
        // 设置X轴
        Axis xAxis = lineChart.createXAxis("", AxisType.category);
        xAxis.setPropValue("type", "category");
        xAxis.setPropValue("boundaryGap", "false");
        // Category order is dayList order, and the series points below are added in totalData
        // order, so the two lists pair up index by index.
        xAxis.setCategorys(dayList);
        // 设置Y轴
        lineChart.createYAxis("", AxisType.value);
        Map<String, Object> yAxisConfig = new HashMap<>();
        yAxisConfig.put("type", "value");
        yAxisConfig.put("minInterval", 1); // 最小间隔1
        lineChart.addProperty("yAxis", yAxisConfig);
        // 创建总用户线条
        LineSeries tLine = lineChart.createSeries("用户数");
        // One point per label, in order, all in the same color on a single series.
        totalData.forEach(t -> tLine.addData("用户数", t, "#40A9FF"));
        lineChart.refresh();

    }

    private void buildChartSecond(List<Long> totalData, List<String> dayList) {
        // Mirror of buildChart for the question trend; it differs only in control key and series
        // name.
        PointLineChart lineChart = this.getControl(LINE_CHART_KEY_SECOND);
        lineChart.clearData();
        // 设置提示框样式为API可用属性
        Map<String, Object> toolTip = new HashMap<>();
        toolTip.put("trigger", "axis"); // 坐标轴触发
        lineChart.addProperty("tooltip", toolTip);
        // 设置图例样式
        lineChart.setShowLegend(true); // 显示图例
        lineChart.setLegendPropValue("left", "center"); // 图例居中显示
        Map<String, Object> grid = new HashMap<>();
        grid.put("left", "4%");
        grid.put("right", "4%");
        grid.put("bottom", "8%");
        grid.put("top", "15%");
        grid.put("containLabel", true);
        lineChart.addProperty("grid", grid);
        // 设置X轴
        Axis xAxis = lineChart.createXAxis("", AxisType.category);
        xAxis.setPropValue("type", "category");
        xAxis.setPropValue("boundaryGap", "false");
        xAxis.setCategorys(dayList);
        // 设置Y轴
        lineChart.createYAxis("", AxisType.value);
        Map<String, Object> yAxisConfig = new HashMap<>();
        yAxisConfig.put("type", "value");
        yAxisConfig.put("minInterval", 1); // 最小间隔1
        lineChart.addProperty("yAxis", yAxisConfig);
        // 创建问答数线条
        LineSeries tLine = lineChart.createSeries("问答数");
        totalData.forEach(t -> tLine.addData("问答数", t, "#40A9FF"));
        lineChart.refresh();

    }

    /**
     * 在 [begin, end] 区间内按照粒度生成若干时间区间。
     */
    public static List<TimeRange> generateTimeRanges(String granularity,
                                                     Date begin, Date end) {
        // Both bounds become local dates in the system zone, so the time of day is dropped and
        // both ends count as inclusive.
        LocalDate start = begin.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        LocalDate stop = end.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        List<TimeRange> ranges = new ArrayList<>();

        if ("WEEK".equals(granularity)) {
            // 对齐到周一
            LocalDate monday = start.with(DayOfWeek.MONDAY);
            while (!monday.isAfter(stop)) {
                LocalDate sunday = monday.plusDays(6);
                // 如果 sunday 超过 stop，就用 stop 作为结束
                LocalDate actualEnd = sunday.isAfter(stop) ? stop : sunday;
                ranges.add(new TimeRange(toDate(monday), toDate(actualEnd)));
                monday = monday.plusWeeks(1);
            }
        } else if ("MONTH".equals(granularity)) {
            // 对齐到本月一号
            LocalDate first = start.withDayOfMonth(1);
            while (!first.isAfter(stop)) {
                // 月末
                LocalDate last = first.lengthOfMonth() == first.getDayOfMonth()
                        ? first
                        : first.withDayOfMonth(first.lengthOfMonth());
                // The last month is cut at stop. With stop on the 10th, the final range runs from
                // the 1st to the 10th.
                LocalDate actualEnd = last.isAfter(stop) ? stop : last;
                ranges.add(new TimeRange(toDate(first), toDate(actualEnd)));
                // 下个月第一天
                first = first.plusMonths(1).withDayOfMonth(1);
            }
        } else {
            // 默认按天生成，每天一个区间
            LocalDate d = start;
            // Inclusive at both ends: begin and end three days apart give four one-day ranges. Any
            // granularity other than WEEK or MONTH, including null, takes this branch.
            while (!d.isAfter(stop)) {
                ranges.add(new TimeRange(toDate(d), toDate(d)));
                d = d.plusDays(1);
            }
        }

        return ranges;
    }

    private static Date toDate(LocalDate localDate) {
        // Every range bound is local midnight in the system zone, so an end date marks the start
        // of its day, not the end of it.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private List<String> getDayList(String type) {
        LocalDate now = LocalDate.now();
        List<String> dayList = new ArrayList<>();
        // DAY gets 30 labels, while WEEK and MONTH get 12. A type that matches no code still loops
        // 12 times but adds nothing, which gives an empty list.
        int count = 0;
        if (UserTrendListboxEnum.DAY.getCode().equals(type)) {
            count = 30;
        } else {
            count = 12;
        }

        for (int i = 0; i < count; i++) {
            if (UserTrendListboxEnum.WEEK.getCode().equals(type)) {
                // 获取当前周的周日日期
                LocalDate sunday = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                dayList.add(sunday.format(formatter));

                // 回退一周
                now = now.minusWeeks(1);
            } else if (UserTrendListboxEnum.MONTH.getCode().equals(type)) {
                // 获取当前月的最后一天
                LocalDate lastDayOfMonth = now.with(TemporalAdjusters.lastDayOfMonth());
                // Only year and month are printed, so which day in the month is chosen does not
                // affect the label. The twelve labels run from the current month back eleven
                // months.
                dayList.add(lastDayOfMonth.format(monthFormatter));

                // 回退一个月
                now = now.minusMonths(1);
            } else if (UserTrendListboxEnum.DAY.getCode().equals(type)) {
                // The cursor moves back before the label is added, so the first label is yesterday
                // and the 30 labels end 30 days ago; today gets no label.
                now = now.minusDays(1);
                dayList.add(now.format(formatter));
            }
        }

        // Newest first; both callers reverse the list before using it.
        return dayList;
    }

}
