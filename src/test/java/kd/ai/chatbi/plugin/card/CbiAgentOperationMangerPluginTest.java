/*
 * Checks the usage dashboard against rows inserted straight into the operation table, one per
 * agent, user and day with a use count, and checks the static week splitter on its own. The
 * dashboard is opened with an agent id, and its labels and chart data are read back. Clicking a
 * listbox option switches one chart's period, which the tests assert on through axis categories
 * and series points.
 */
package kd.ai.chatbi.plugin.card;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.common.TimeRange;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/** An agent's usage dashboard (users and questions, top ten, trends). */
class CbiAgentOperationMangerPluginTest {

    /**
     * Text of a label control, the form the dashboard's counts are shown in.
     */
    private static String label(FormView v, String key) {
        return ((Label) v.getControl(key)).getText();
    }

    @Test
    void dashboardCountsUsersAndQuestions() {
        Host.reset();
        LocalDate today = LocalDate.now();
        // one row per user and day: u1 asked 3 questions today, u2 5 questions ten days ago
        Db.exec("insert into t_cbi_operation_manage (fid, fagentid, fuserid, fusername, fusecount, fcomputertime) values"
                + " (1, 9001, 1, 'u1', 3, ?), (2, 9001, 2, 'u2', 5, ?), (3, 9002, 2, 'u2', 7, ?)",
                java.sql.Date.valueOf(today), java.sql.Date.valueOf(today.minusDays(10)), java.sql.Date.valueOf(today));
        FormView v = Host.open("cbi_agent_management", Map.of("agentInfo_agentBaseId", 9001L));
        // Only agent 9001's rows count: two users and 3 + 5 = 8 questions overall and within 30
        // days, while the last 7 days hold only u1's row, so 1 user and 3 questions.
        assertEquals(List.of("2", "8", "2", "8", "1", "3"), List.of(label(v, "label_count_user"), label(v, "label_count_problem"),
                label(v, "label_count_user_30_day"), label(v, "label_count_problem_30"), label(v, "label_count_user_7_day"),
                label(v, "label_count_problem_7_day")));
        BarChart top = (BarChart) v.getControl("barchartap");
        // The top-ten chart puts user names on its second axis and each user's total on its first
        // series, in the same order.
        assertEquals("[u1, u2]", String.valueOf(top.getAxes().get(1).getPropValue("data")));
        assertEquals("[3, 5]", String.valueOf(top.getSeries().get(0).getPropValue("data")));
        // this month's questions
        PointLineChart questions = (PointLineChart) v.getControl("pointlinechartap1");
        // Index 11 is the last of the twelve monthly points; the other test shows index 0 is the
        // month eleven months back.
        assertEquals(8L, questions.getSeries().get(0).getData().get(11)[1]);

        // by day: the 30 days before today, u2's questions on their day
        ((Listbox) v.getControl("listboxap1")).click("DAY");
        List<String> days = questions.getAxes().get(0).getCategorys();
        // Day mode gives exactly 30 categories, each the day's ISO text, which is why indexOf on
        // LocalDate.toString finds u2's day.
        assertEquals(30, days.size());
        assertEquals(5L, questions.getSeries().get(0).getData().get(days.indexOf(today.minusDays(10).toString()))[1]);
    }

    @Test
    void trendsShowTheirOldestPeriod() {
        Host.reset();
        LocalDate today = LocalDate.now();
        // The Sunday on or before today, moved back eleven weeks, is where the oldest of twelve
        // weekly points starts; the chart names each week by that Sunday.
        LocalDate oldestSunday = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY)).minusWeeks(11);
        Db.exec("insert into t_cbi_operation_manage (fid, fagentid, fuserid, fusername, fusecount, fcomputertime) values"
                + " (1, 9001, 1, 'u1', 4, ?), (2, 9001, 2, 'u2', 6, ?)",
                java.sql.Date.valueOf(today.minusMonths(11).withDayOfMonth(1)), java.sql.Date.valueOf(oldestSunday));
        FormView v = Host.open("cbi_agent_management", Map.of("agentInfo_agentBaseId", 9001L));
        // The first day of the month eleven months back falls on the first monthly point, holding
        // u1's 4 questions.
        assertEquals(4L, ((PointLineChart) v.getControl("pointlinechartap1")).getSeries().get(0).getData().get(0)[1]);
        ((Listbox) v.getControl("listboxap")).click("WEEK");
        PointLineChart users = (PointLineChart) v.getControl("pointlinechartap");
        assertEquals(oldestSunday.toString(), users.getAxes().get(0).getCategorys().get(0));
        // Only u2 used the agent in the oldest week, so that week's user count is 1.
        assertEquals(1L, users.getSeries().get(0).getData().get(0)[1]);
    }

    @Test
    void weeksRunFromMondayAndTheLastIsCutAtTheEnd() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The range starts on a Wednesday and ends on the following Tuesday. The first week is
        // widened back to its Monday and runs to Sunday; the second starts on the next Monday and
        // is cut at the Tuesday end.
        List<TimeRange> weeks = CbiAgentOperationMangerPlugin.generateTimeRanges("WEEK",
                date(LocalDate.of(2025, 1, 8)), date(LocalDate.of(2025, 1, 14)));
        assertEquals(List.of("2025-01-06/2025-01-12", "2025-01-13/2025-01-14"),
                weeks.stream().map(r -> f.format(r.getStartDate()) + "/" + f.format(r.getEndDate())).collect(Collectors.toList()));
    }

    private static Date date(LocalDate d) {
        // Start of day in the system default zone, the same zone the SimpleDateFormat above
        // formats in, so the dates read back unchanged.
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
