/*
 * Tests of the metric map form of a data model. open() opens the metric tree tab of a model
 * detail, creates two one-row sales tables, then shows the map as a child of that detail for the
 * model, with month aggregation. bindAndAdd appends a date entry row, binds a data source to it,
 * opens the metric picker and ticks the 销售额 row, so each test starts from one or two such
 * bindings. Messages from a save show on the detail, and messages from editing show on the map.
 */
package kd.ai.chatbi.plugin.datamodel;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

/** Legacy: metric map of a data model, opened from the model detail, and the rename dialog. */
class DataModelMetricMapTest {

    private FormView detail;
    private FormView map;

    @BeforeEach
    void open() {
        // openTab returns the opened views; index 0 is the model detail that hosts the map.
        detail = DataModelSemConfigPluginTest.openTab("cbi_metric_tree")[0];
        Db.exec("create table t_sales (fdate varchar(20), fsales decimal(10,2))");
        Db.exec("insert into t_sales values ('2024-01', 100)");
        Db.exec("create table t_sales2 (fday varchar(20), fsales2 decimal(10,2))");
        Db.exec("insert into t_sales2 values ('2024-01-15', 100)");
        FormShowParameter p = Host.parameter("cbi_datamodel_metricmap");
        p.setCustomParam("data", Map.of("id", DataModelSemConfigPluginTest.MODEL));
        map = Host.show(detail, p);
        Host.setValue(map, "datamodel", DataModelSemConfigPluginTest.MODEL);
        // Month aggregation is what makes the first binding's dateformat come out as yyyy-MM.
        Host.setValue(map, "aggregationdatetype", "MONTH");
    }

    /**
     * The row argument must be the index of the row this call appends: 0 on the first call and 1
     * on the second, since createNewEntryRow adds at the end.
     */
    private void bindAndAdd(long source, int row) {
        map.getModel().createNewEntryRow("dateentity");
        Host.f7(map, "datasourceid", source, row);
        Host.operate(map, "addmetric");
        FormView pick = Host.lastOpened();
        // Finds the picker row by its display name 销售额 instead of assuming its position.
        int sales = 0;
        while (!"销售额".equals(pick.getModel().getValue("field_displayname", sales))) {
            sales++;
        }
        Host.rowClick(pick, "entfieldentry", sales);
        Host.operate(pick, "btnok");
    }

    @Test
    void mapAMetricWithMonthlySubCalibers() {
        bindAndAdd(501, 0);
        assertEquals("yyyy-MM", map.getModel().getValue("dateformat", 0));
        // the 日期 field the source brings is a DATE dimension on screen as well, before any save
        assertEquals(List.of("日期=DATE", "地区=NORMAL"), map.getModel().getEntryEntity("dimensionbill").stream()
                .map(d -> d.getString("dimensionname") + "=" + d.getString("dimensionclass")).collect(java.util.stream.Collectors.toList()));
        // One bound metric under month aggregation yields two sub-calibers, ACTUAL and
        // YEAR_TO_DATE, which is why the save writes two rows to the subcaliber table.
        assertEquals(List.of("ACTUAL", "YEAR_TO_DATE"), List.of(map.getModel().getValue("valuetype", 0), map.getModel().getValue("valuetype", 1)));
        Host.operate(map, "save");
        assertEquals(2, Db.rows("select fid from t_cbi_datamodel_metricmap_subcaliber").size());
        assertEquals(java.util.Set.of(Map.of("fflatdimensionname", "日期", "fdimensiontype", "DATE"), Map.of("fflatdimensionname", "地区", "fdimensiontype", "NORMAL")),
                java.util.Set.copyOf(Db.rows("select fflatdimensionname, fdimensiontype from t_cbi_datamodel_metricmap_flat")));
    }

    @Test
    void sameNameFromTwoSourcesIsRefusedOnSave() {
        bindAndAdd(501, 0);
        // Sources 501 and 502 both offer 销售额, so the duplicate is flagged on the map as soon as
        // the second metric is added.
        bindAndAdd(502, 1);
        assertEquals("以下指标名称重复，请修改：销售额", lastMessage(map));
        Host.operate(map, "save");
        // The refusal on save reaches the detail view, and its text ends with a full stop that the
        // earlier warning lacks.
        assertEquals("以下指标名称重复，请修改：销售额。", lastMessage(detail));
    }

    @Test
    void renameTheChosenMetric() {
        // the new name may be neither blank nor an existing name
        bindAndAdd(501, 0);
        // The rename dialog lists the metric's current name as origin. A blank name is refused,
        // then an existing name, and only 营收 goes through.
        Host.operate(map, "rename");
        FormView rename = Host.lastOpened();
        assertEquals("销售额", rename.getModel().getValue("origin", 0));
        Host.click(rename, "btnok");
        assertEquals("重命名指标名称不能为空。", lastMessage(rename));
        Host.setValue(rename, "rename", "销售额", 0);
        Host.click(rename, "btnok");
        assertEquals("重命名指标不能与已存在指标名重复，下面是重复的指标：销售额。", lastMessage(rename));
        Host.setValue(rename, "rename", "营收", 0);
        Host.click(rename, "btnok");
        // Tree nodes are keyed as source id and column, here 501:fsales, and the rename changes
        // only the node's text.
        assertEquals("营收", ((TreeView) map.getControl("indicatortree")).getTreeNode("501:fsales").getText());
    }
}
