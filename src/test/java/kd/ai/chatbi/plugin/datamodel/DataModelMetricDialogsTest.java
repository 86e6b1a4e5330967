/*
 * Works the dialogs opened from the metric tab of a model's semantic config. Each test opens the
 * detail view and the metric tab through DataModelSemConfigPluginTest.openTab. A dialog is either
 * opened directly with its parameters, or triggered from the tab and then taken from
 * Host.lastOpened(). Results are checked either in the dialog's return data or in the values
 * written back into the metric tab's rows and into the tables, so a dialog's OK must run before
 * the tab is read.
 */
package kd.ai.chatbi.plugin.datamodel;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;

/** The dialogs the metric tab opens (pick metrics, semantics, formula, source mappings, bulk edit). */
class DataModelMetricDialogsTest {

    private FormView detail;
    /**
     * The metric tab that every dialog triggered from it writes back to.
     */
    private FormView metrics;

    @BeforeEach
    void open() {
        FormView[] views = DataModelSemConfigPluginTest.openTab("cbi_datamodel_semcnf");
        detail = views[0];
        metrics = views[1];
    }

    @Test
    void pickMetricsSearchAndTick() {
        // the search narrows the grid, a tick makes a card, OK hands back the ticked fields
        FormView pick = Host.open("cbi_datamodel_addmetric", Map.of("accessValueList", List.of(
                Map.of("id", "501", "name", "销售", "displayname", "销售额", "fieldcode", "fsales", "fieldname", "fsales", "fieldtype", "NUM"),
                Map.of("id", "501", "name", "销售", "displayname", "数量", "fieldcode", "fqty", "fieldname", "fqty", "fieldtype", "NUM"))));
        ((kd.bos.form.control.Search) pick.getControl("searchap")).search("数量");
        // getShownRows returns indexes into the full grid, so the search for 数量 leaves only row 1
        // shown.
        assertEquals(List.of(1), pick.getModel().getShownRows("entfieldentry"));
        // rowClick takes a full-grid index, so row 0 here is the fsales field even though the
        // search hides it.
        Host.rowClick(pick, "entfieldentry", 0);
        assertEquals("已选（1）", ((kd.bos.form.control.Label) pick.getControl("selected_number_label")).getText());
        Host.operate(pick, "btnok");
        // The returned map holds the candidate's keys except name.
        assertEquals(List.of(Map.of("fieldcode", "fsales", "id", "501", "displayname", "销售额", "fieldname", "fsales", "fieldtype", "NUM")),
                pick.getReturnData());
    }

    @Test
    void headerTickPicksAllAndACardDropsOnlyItsOwnField() {
        // the header tick selects every field; deleting one of two same-named cards keeps the other field
        FormView pick = Host.open("cbi_datamodel_addmetric", Map.of("accessValueList", List.of(
                Map.of("id", "501", "name", "销售", "displayname", "销售额", "fieldcode", "fsales", "fieldname", "fsales", "fieldtype", "NUM"),
                Map.of("id", "502", "name", "线上", "displayname", "销售额", "fieldcode", "fsales2", "fieldname", "fsales2", "fieldtype", "NUM"))));
        // Row -1 stands for the header tick, which selects every row.
        Host.rowClick(pick, "entfieldentry", -1);
        assertEquals(2, pick.getModel().getEntryRowCount("field_card_entry"));
        ((FormModel) pick.getModel()).setEntryCurrentRowIndex("field_card_entry", 0);
        // Both cards show 销售额, but deleting card 0 removes only field 501/fsales, so a card is
        // tied to its id and code, not its display name.
        Host.operate(pick, "deletecardentry");
        Host.operate(pick, "btnok");
        assertEquals(List.of(Map.of("fieldcode", "fsales2", "id", "502", "displayname", "销售额", "fieldname", "fsales2", "fieldtype", "NUM")),
                pick.getReturnData());
    }

    @Test
    void editSemanticsWithFixedRiskWarning() {
        // thresholds 10/20/30 describe the risk ranges; OK writes the dialog back to the row
        Host.hyperLinkClick(metrics, "entryentity1", "indicator_name", 0);
        FormView info = Host.lastOpened();
        assertEquals(2, info.getModel().getEntryRowCount("subentryentity"));
        Host.setValue(info, "activateriskwarn", true);
        Host.setValue(info, "warningmethod", "FIXED");
        Host.setValue(info, "highriskvalue1", "10");
        // A non-numeric threshold is rejected on input, so the value stays missing and OK then
        // asks for the risk value.
        Host.setValue(info, "midriskvalue1", "abc");
        assertEquals("风险值仅支持输入数值。", lastMessage(info));
        Host.click(info, "btnok");
        assertEquals("【预警配置】请输入风险值。", lastMessage(info));
        Host.setValue(info, "midriskvalue1", "20");
        Host.setValue(info, "lowriskvalue1", "30");
        // Fixed thresholds h, m and l give the ranges (-∞,h], (h,m], (m,l] and (l,+∞) for high,
        // middle, low and no risk; here h, m and l are 10, 20 and 30.
        assertEquals("「销售额」在(-∞,10]时为高风险，在(10,20]时为中风险，在(20,30]时为低风险，在(30,+∞)时为无风险。",
                info.getModel().getValue("configdesc"));
        // Source row 1 needs a priority before OK is accepted. It is entered as text and read back
        // as an int.
        Host.setValue(info, "priority", "1", 1);
        Host.click(info, "btnok");
        // OK closes the dialog and copies the warning method, the thresholds and the source
        // priorities into metric row 0.
        assertTrue(info.isClosed());
        assertEquals("FIXED", metrics.getModel().getValue("warningmethod", 0));
        assertEquals("20", metrics.getModel().getValue("midriskvalue", 0));
        assertEquals(1, metrics.getModel().getEntryRowEntity("entryentity1", 0).getDynamicObjectCollection("subentryentity").get(1).getInt("priority"));
    }

    @Test
    void semanticChecksStopTheDialog() {
        Host.hyperLinkClick(metrics, "entryentity1", "indicator_name", 0);
        FormView info = Host.lastOpened();
        // 81 characters is one more than the 80 allowed for the definition.
        Host.setValue(info, "definition", "口".repeat(81));
        Host.click(info, "btnok");
        assertEquals("【指标信息】指标口径说明不能超过80个字符。", lastMessage(info));
        Host.setValue(info, "definition", "");
        // Reach rule 2 needs a target value, and none is set.
        Host.setValue(info, "reach_rule", "2");
        Host.click(info, "btnok");
        assertEquals("【指标信息】该类型的指标达成方式，目标值不可为空。", lastMessage(info));
        Host.setValue(info, "reach_rule", "0");
        // TEXT type is refused because the row's default aggregation is sum.
        Host.setValue(info, "indextype", "TEXT");
        Host.click(info, "btnok");
        assertEquals("【指标数据类型】为文本类型时，【默认聚合方式】不允许为求和。", lastMessage(info));
        Host.setValue(info, "indextype", "NUM");
        // A fractional priority is rejected on input, so row 0 has no priority and OK reports it
        // as missing.
        Host.setValue(info, "priority", "1.5", 0);
        assertEquals("优先级只能输入整数。", lastMessage(info));
        Host.click(info, "btnok");
        assertEquals("【指标来源】请为所有度量字段输入优先级。", lastMessage(info));
        // Every failed check leaves the dialog open.
        assertTrue(!info.isClosed());
    }

    @Test
    void addCalculatedMetricWithFormula() {
        // a new calculated metric gets its formula from the formula control, spaced out
        Host.operate(metrics, "addcalculatemetric");
        FormView info = Host.lastOpened();
        // A new calculated metric has no expression yet, so OK is refused.
        Host.click(info, "btnok");
        assertEquals("计算指标表达式不能为空。", lastMessage(info));
        Host.click(info, "expressionshow");
        FormView formula = Host.lastOpened();
        Host.operate(formula, "save");
        assertEquals("计算指标表达式不能为空。", lastMessage(formula));
        // The formula control sends JSON carrying the code formula and its display text. The
        // unbalanced bracket makes the save refuse it.
        Host.customEvent(formula, "customcontrolap", "update", "{\"formula\": \"fsales/(fqty\", \"formulaText\": \"销售额/(销量\"}");
        Host.operate(formula, "save");
        assertEquals("计算指标表达式不合法。", lastMessage(formula));
        Host.customEvent(formula, "customcontrolap", "update", "{\"formula\": \"fsales/fqty\", \"formulaText\": \"销售额/销量\"}");
        Host.operate(formula, "save");
        Host.close(formula);
        // After a valid save and close, the expression comes back with spaces around the operator.
        assertEquals("fsales / fqty", info.getModel().getValue("expression"));
        Host.setValue(info, "indicator_name", "平均单价");
        Host.click(info, "btnok");
        // The new metric is row 3, after the three existing rows, with key fcbicalculate3. Its
        // display text is spaced the same way.
        assertEquals("平均单价", metrics.getModel().getValue("indicator_name", 3));
        assertEquals("calculate", metrics.getModel().getValue("measuretype", 3));
        assertEquals("fcbicalculate3", metrics.getModel().getValue("indicatorkey", 3));
        assertEquals("销售额 / 销量", metrics.getModel().getValue("indicator_computer", 3));
    }

    @Test
    void aRefusedFormulaIsNotHandedBack() {
        Host.operate(metrics, "addcalculatemetric");
        Host.click(Host.lastOpened(), "expressionshow");
        FormView formula = Host.lastOpened();
        Host.customEvent(formula, "customcontrolap", "update", "{\"formula\": \"fsales/(fqty\", \"formulaText\": \"销售额/(销量\"}");
        Host.operate(formula, "save");
        assertEquals("计算指标表达式不合法。", lastMessage(formula));
        // A refused save sets no return data, so nothing reaches the semantics dialog.
        assertNull(formula.getReturnData());
    }

    @Test
    void reprioritiseSourcesSavesTheMetricTab() {
        // the drawer lists the metric's sources by priority; a new priority reaches the metric tab, which saves
        Host.rowClick(metrics, "entryentity1", 0);
        // The operation column acts on the clicked row and opens the source drawer for metric 0.
        Host.operate(metrics, "operationcolumnap");
        FormView drawer = Host.lastOpened();
        assertEquals("线上销售", drawer.getModel().getValue("textfield", 1));
        // dimensionconf joins the source's dimension names with a comma and a space.
        assertEquals("日期, 地区", drawer.getModel().getValue("dimensionconf", 0));
        // A priority changed in the drawer saves the metric tab at once, so both join rows of
        // entry 9011 now hold 1.
        Host.setValue(drawer, "priority", 1, 1);
        assertEquals(List.of(Map.of("fpriority", 1), Map.of("fpriority", 1)),
                Db.rows("select fpriority from t_cbi_join_message_cnf where fentryid = 9011"));
    }

    @Test
    void bulkEditDisplayFormat() {
        // one display format for the ticked metrics; more than 10 decimals is refused
        Host.operate(metrics, "bulkedit");
        // Bulk edit with nothing ticked is refused.
        assertEquals("请选择要执行的数据", lastMessage(metrics));
        Host.selectRows(metrics, "entryentity1", List.of(0, 1));
        Host.operate(metrics, "bulkedit");
        FormView bulk = Host.lastOpened();
        // originaldatatype carries the type of the ticked metrics.
        assertEquals("NUM", bulk.getModel().getValue("originaldatatype"));
        Host.setValue(bulk, "fields", "E");
        // 11 decimals is refused; at most 10 are allowed.
        Host.setValue(bulk, "digit", 11);
        Host.operate(bulk, "donothing");
        assertEquals("小数位数不允许超过10位。", lastMessage(bulk));
        Host.setValue(bulk, "digit", 2);
        // Two decimals with a thousands separator give the pattern {0}#,##0.00, and displayformat
        // shows a sample value formatted with it.
        Host.setValue(bulk, "thousandseparator", true);
        Host.operate(bulk, "donothing");
        for (int row = 0; row < 2; row++) {
            assertEquals("{0}#,##0.00", metrics.getModel().getValue("displayformatstr", row));
            assertEquals("123,456,789.00", metrics.getModel().getValue("displayformat", row));
        }
        // Row 2 was not ticked and keeps its pattern {0}0.
        assertEquals("{0}0", metrics.getModel().getValue("displayformatstr", 2));
    }
}
