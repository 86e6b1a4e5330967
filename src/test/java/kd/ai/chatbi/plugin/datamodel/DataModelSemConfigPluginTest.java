/*
 * Tests the metric-list tab of a data model, together with its Excel import. The static openTab
 * helper, which the other data-model tests share, resets the host, refreshes one config value,
 * loads the example rows, opens the model detail in edit mode and returns it paired with the view
 * of the named tab. Save refusals land on the detail, while row and import messages land on the
 * tab. The tests cover adding an atomic metric with a display format, the save-time checks on
 * names, calculations and targets, the ban on deleting atomic metrics, refreshing from the bound
 * sources, cleanup of attribution tags and import.
 */
package kd.ai.chatbi.plugin.datamodel;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

/** The metric list of a data model (tab of the model detail) and its Excel import. */
class DataModelSemConfigPluginTest {

    /**
     * Model id that the example rows use, and that the other data-model tests pass as the form's
     * data id.
     */
    static final long MODEL = 1000000000701L;

    private FormView detail;
    private FormView metrics;

    /** Opens the model detail of the example rows and returns the view of one of its tabs. */
    static FormView[] openTab(String formId) {
        Host.reset();
        ChatBiConfig.refreshConfigValueCache("cbi_data_model_synchronization_update");
        Db.loadFile(Path.of("examples/datamodel-metrics/rows.json"));
        // The data id, EDIT mode and datamodelId all point at the same model.
        FormView detail = Host.open("chatbi_datamodel_detail", Map.of("data", Map.of("id", MODEL), "operate", "EDIT", "datamodelId", MODEL));
        // The tabs are opened as views of their own when the detail opens; the first view with the
        // asked form id is returned, and orElseThrow fails the test if it never opened.
        FormView tab = Host.opened().stream().filter(v -> formId.equals(v.getFormId())).findFirst().orElseThrow();
        return new FormView[]{detail, tab};
    }

    @BeforeEach
    void open() {
        FormView[] views = openTab("cbi_datamodel_semcnf");
        detail = views[0];
        metrics = views[1];
    }

    /**
     * Joins each metric row to its source-mapping rows by fentryid, giving one result per source
     * ordered by priority.
     */
    private List<Map<String, Object>> saved(String name) {
        return Db.rows("select e.fentryid, e.fdisplayformatstr, s.fdatasourceid, s.fpriority from t_cbi_datamodel_cnfd e"
                + " join t_cbi_join_message_cnf s on s.fentryid = e.fentryid where e.findicator_name = ? order by s.fpriority", name);
    }

    @Test
    void addAtomicMetricWithFormatAndSave() {
        // the dialog offers the source metric not yet in the model; the new row maps to its source
        Host.operate(metrics, "addmetric");
        FormView pick = Host.lastOpened();
        // Only 成本 is offered, because the picker lists just the source metric not yet in the
        // model.
        assertEquals(1, pick.getModel().getEntryRowCount("entfieldentry"));
        assertEquals("成本", pick.getModel().getValue("field_displayname", 0));
        Host.operate(pick, "btnok");
        assertEquals("请选择数据", lastMessage(pick));
        Host.rowClick(pick, "entfieldentry", 0);
        Host.operate(pick, "btnok");
        // The new metric becomes row 3, after the three existing rows, with type NUM.
        assertEquals("成本", metrics.getModel().getValue("indicator_name", 3));
        assertEquals("NUM", metrics.getModel().getValue("index_type", 3));

        Host.operate(metrics, "save");
        // Saving is refused until the new row has a display format.
        assertEquals("以下指标的显示格式未设置：成本，保存失败。", lastMessage(detail));
        Host.rowClick(metrics, "entryentity1", 3);
        Host.click(metrics, "displayformat");
        FormView format = Host.lastOpened();
        // Two decimals with thousand separators give the stored pattern "{0}#,##0.00"; the
        // donothing operation hands the format back to the selected row.
        Host.setValue(format, "decimal", 2);
        Host.setValue(format, "thousand_separator", true);
        Host.operate(format, "donothing");
        Host.operate(metrics, "save");
        List<Map<String, Object>> rows = saved("成本");
        assertEquals(1, rows.size());
        assertEquals("{0}#,##0.00", rows.get(0).get("fdisplayformatstr"));
        // The new metric maps to source 501 with priority 1.
        assertEquals(501L, ((Number) rows.get(0).get("fdatasourceid")).longValue());
        assertEquals(1, ((Number) rows.get(0).get("fpriority")).intValue());
    }

    @Test
    void renameIsSaved() {
        // an empty name is refused; a new name is saved (and reported to the agents using the model)
        Host.setValue(metrics, "indicator_name", "", 1);
        Host.operate(metrics, "save");
        // Row numbers in the message are 1-based, so index 1 is reported as 第2行.
        assertEquals("以下行的指标名称为空，请填写：第2行。", lastMessage(detail));
        Host.setValue(metrics, "indicator_name", "件数", 1);
        Host.operate(metrics, "save");
        // fentryid 9012 is the row at index 1, so the new name is stored on it.
        assertEquals("件数", Db.rows("select findicator_name from t_cbi_datamodel_cnfd where fentryid = 9012").get(0).get("findicator_name"));
    }

    @Test
    void saveRefusesBadNamesAndTargets() {
        // Each save attempt stops at a refusal, so the steps clear one fault at a time: a
        // duplicate name, an expression that refers to its own metric (reported as row 2), reach
        // rule 2 without a target, a target naming 毛利, which is not in the model, and finally the
        // valid target 单价.
        Host.setValue(metrics, "indicator_name", "销售额", 1);
        Host.operate(metrics, "save");
        assertEquals("以下指标名称重复，请修改：销售额。", lastMessage(detail));
        Host.setValue(metrics, "indicator_name", "销量", 1);
        Host.setValue(metrics, "indicator_computer", "{{销量}} * 2", 1);
        Host.operate(metrics, "save");
        assertEquals("以下指标计算关系定义不合法，请检查以下行号：2。", lastMessage(detail));
        Host.setValue(metrics, "indicator_computer", "", 1);
        Host.setValue(metrics, "reach_rule", "2", 0);
        Host.operate(metrics, "save");
        assertEquals("以下指标的目标值未设置：销售额，保存失败。", lastMessage(detail));
        Host.setValue(metrics, "reach_rule", "1", 0);
        Host.setValue(metrics, "reach_name", "毛利", 0);
        Host.operate(metrics, "save");
        assertEquals("以下指标设置的【目标值】不存在：销售额，保存失败。", lastMessage(detail));
        Host.setValue(metrics, "reach_name", "单价", 0);
        Host.operate(metrics, "save");
        assertEquals("1", Db.rows("select freach_rule from t_cbi_datamodel_cnfd where fentryid = 9011").get(0).get("freach_rule"));
    }

    @Test
    void atomicMetricsCannotBeDeleted() {
        ((EntryGrid) metrics.getControl("entryentity1")).selectRows(new int[]{0}, 0);
        Host.operate(metrics, "deleteentry");
        assertEquals("删除失败，原子指标无法删除。", lastMessage(metrics));
        assertEquals(3, metrics.getModel().getEntryRowCount("entryentity1"));
    }

    @Test
    void updateFollowsTheBoundSources() {
        // With source 502 gone, the update leaves one sub-entry on row 0; with every source config
        // gone, the list ends up empty.
        Db.exec("delete from t_cbi_datasource_config where fdatasourceid = 502");
        Host.operate(metrics, "update");
        assertEquals(1, metrics.getModel().getEntryRowEntity("entryentity1", 0).getDynamicObjectCollection("subentryentity").size());
        Db.exec("delete from t_cbi_datasource_config");
        Host.operate(metrics, "update");
        assertEquals(0, metrics.getModel().getEntryRowCount("entryentity1"));
    }

    @Test
    void deletedCalculatedMetricLeavesTheAttributionMetrics() {
        // Adds a calculated metric over fsales and fqty through its info dialog and saves it
        // before the attribution tag is written.
        Host.operate(metrics, "addcalculatemetric");
        FormView info = Host.lastOpened();
        info.getModel().setValue("expression", "fsales / fqty");
        info.getModel().setValue("expressionshow", "销售额 / 销量");
        Host.click(info, "btnok");
        Host.operate(metrics, "save");
        // The tag holds metric codes between commas; after the calculated metric in row 3 is
        // deleted and saved, only ",fsales," remains, so the deleted code goes and the other codes
        // stay.
        Db.exec("update t_cbi_dimension_attribution set flargeeffindicators_tag = ',fcbicalculate3,fsales,'");
        ((EntryGrid) metrics.getControl("entryentity1")).selectRows(new int[]{3}, 3);
        Host.operate(metrics, "deleteentry");
        Host.operate(metrics, "save");
        assertEquals(List.of(Map.of("flargeeffindicators_tag", ",fsales,")), Db.rows("select flargeeffindicators_tag from t_cbi_dimension_attribution"));
    }

    @Test
    void importSemanticsFromExcel() throws Exception {
        // the file row 销售额 sets evaluation, data type, reach rule, target, aggregation and definition
        Host.upload(metrics, "advcontoolbarap2", "semantic_config_import",
                Map.of("semantics.xlsx", Files.readAllBytes(Path.of("examples/datamodel-metrics/semantics.xlsx"))));
        // After the import, row 0 has reach rule 2 with target 100 and its definition text, and
        // row 1 reads reach rule 0.
        assertEquals("导入成功。", lastMessage(metrics));
        assertEquals("2", metrics.getModel().getValue("reach_rule", 0));
        assertEquals("100", metrics.getModel().getValue("reach_name", 0));
        assertEquals("含税销售金额", metrics.getModel().getValue("definition", 0));
        assertEquals("0", metrics.getModel().getValue("reach_rule", 1));
    }

    @Test
    void importRefusesOtherHeadersAndDuplicateNames() throws Exception {
        // A header with only two of the expected columns makes the whole file refused.
        Host.upload(metrics, "advcontoolbarap2", "semantic_config_import", Map.of("a.xlsx", xlsx(new String[]{"指标名称", "目标值"}, new String[]{"销售额", "1"})));
        assertEquals("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。", lastMessage(metrics));
        // The full header: ten columns in this order.
        String[] head = {"指标名称", "指标评价方式", "指标数据类型", "目标达成方式", "目标值", "默认聚合方式", "显示格式", "指标单位", "指标计算关系", "指标口径说明"};
        String[] row = {"销量", "越低越好", "数值", "不涉及", "", "求和", "", "", "", ""};
        // The same row twice makes the import fail on the duplicate name; row 1's evaluation
        // method is then read back as "1".
        Host.upload(metrics, "advcontoolbarap2", "semantic_config_import", Map.of("b.xlsx", xlsx(head, row, row)));
        assertEquals("指标名称：销量重复，导致导入失败，请修改后再导入。", lastMessage(metrics));
        assertEquals("1", metrics.getModel().getValue("evaluation_method", 1));
    }
}
