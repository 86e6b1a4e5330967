/*
 * Opens data set 701 as a bill and runs its toolbar operations to reach the configuration bills
 * they open. Each config has to stay bound to its owner: reopening returns the same record instead
 * of a new one. The tests cover drill-down rows and their uniqueness rules, the efficient-metric
 * transfer picker, the Excel import of metrics to display and its checks, and the one-per-owner
 * predictive and interpretation configs. Every test starts from a reset host with rows.json
 * loaded, and fromDataSet returns the view that the operation opened.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.control.TransferContainer;
import kd.bos.mvc.form.FormView;

/**
 * The configuration bills a data set (or theme) opens: drill-down, efficient metrics, metrics to display,
 * predictive analysis, data interpretation.
 */
class DataSetConfigBillsTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Db.loadFile(Path.of("examples/dataset-config/rows.json"));
    }

    /**
     * Opens data set 701, runs the operation and returns the view it opened; the tests then edit
     * and save that view.
     */
    private static FormView fromDataSet(String operation) {
        FormView dataSet = Host.openBill("gai_cbi_dataset", 701L);
        Host.operate(dataSet, operation);
        return Host.lastOpened();
    }

    @Test
    void drillDownIsKeptPerDataSet() {
        FormView v = fromDataSet("baritemap_dmconfig");
        v.getModel().createNewEntryRow("entryentity");
        v.getModel().createNewEntryRow("entryentity");
        // Row 0 drills from f1 to f4 and row 1 from f4 to f1; this is allowed because no row
        // drills into its own first level and no first level repeats.
        Host.setValue(v, "firstlevel", "f1", 0);
        Host.setValue(v, "mulcombo", "f4", 0);
        Host.setValue(v, "firstlevel", "f4", 1);
        Host.setValue(v, "mulcombo", "f1", 1);
        Host.operate(v, "save");
        // Closed before reopening; the reopened bill carries the same primary key, so it loads the
        // record saved here.
        v.close();

        FormView again = fromDataSet("baritemap_dmconfig");
        assertEquals(v.getModel().getDataEntity().getPkValue(), again.getModel().getDataEntity().getPkValue());
        // Both columns of row 0 are concatenated with ">" so one assertion checks the pair.
        assertEquals("f1>f4", again.getModel().getValue("firstlevel", 0) + ">" + again.getModel().getValue("mulcombo", 0));
        assertEquals(2, again.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void drillDownRefusesARepeatedOrSelfDrillingDimension() {
        FormView v = fromDataSet("baritemap_dmconfig");
        v.getModel().createNewEntryRow("entryentity");
        v.getModel().createNewEntryRow("entryentity");
        Host.setValue(v, "firstlevel", "f1", 0);
        // Choosing a row's own first level as its drill target is refused as soon as it is set.
        Host.setValue(v, "mulcombo", "f1", 0);
        assertEquals("下钻维度不允许包含已选中的一级维度", lastMessage(v));
        v.getModel().setEntryCurrentRowIndex("entryentity", 1);
        // Repeating f1 as the first level of row 1 is refused, and the value is cleared to "".
        Host.setValue(v, "firstlevel", "f1", 1);
        assertEquals("一级维度不允许重复", lastMessage(v));
        assertEquals("", v.getModel().getValue("firstlevel", 1));
        Host.setValue(v, "mulcombo", "f4", 1);
        // The failed save writes nothing to t_cbi_dataset_dmcf.
        assertEquals(false, Host.operate(v, "save").isSuccess());
        assertEquals(0L, Db.rows("select count(*) n from t_cbi_dataset_dmcf").get(0).get("n"));
    }

    @Test
    void aClearedDrillDownIsAskedForOnSave() {
        FormView v = fromDataSet("baritemap_dmconfig");
        v.getModel().createNewEntryRow("entryentity");
        Host.setValue(v, "firstlevel", "f1", 0);
        Host.setValue(v, "mulcombo", "f4", 0);
        // Clearing the drill target after it was set leaves the row incomplete, so the save asks
        // for it.
        Host.setValue(v, "mulcombo", null, 0);
        assertEquals(false, Host.operate(v, "save").isSuccess());
        assertEquals("请按要求填写“下钻维度”", lastMessage(v));
    }

    @Test
    void efficientMetricsArePickedInATransferList() {
        FormView v = fromDataSet("baritemap_dmaconfig");
        Host.operate(v, "bar_selectfile");
        FormView picker = Host.lastOpened();
        TransferContainer transfer = picker.getControl("transfercontainerap");
        // The regex keeps only the items part of the transfer's text, so the comparison lists the
        // offered metrics f2 金额 and f3 数量.
        assertEquals("f2=金额, f3=数量", transfer.toString().replaceAll("^items \\[(.*)], selected.*$", "$1"));
        transfer.setSelectedData(List.of("f2"));
        Host.click(picker, "btnok");
        assertEquals(Map.of("isSelect", true, "selectData", List.of(Map.of("id", "f2", "text", "金额"))), picker.getReturnData());
        // The chosen id is stored wrapped in commas, as ",f2,"; the un-dimension field uses the
        // same form.
        assertEquals(",f2,", v.getModel().getValue("effindicators"));
        Host.setValue(v, "undimension", ",f4,");
        Host.operate(v, "save");
        assertEquals(List.of(Map.of("fdatasetid", 701L, "feffindicators", ",f2,", "fundimension", ",f4,")),
                Db.rows("select fdatasetid, feffindicators, fundimension from t_cbi_dimen_att_config"));

        // Opened without a data set, the form reports the missing id.
        FormView noDataSet = Host.open("cbi_dimension_att_config", null);
        assertEquals("未获取到数据集ID,无法初始化同步记录", lastMessage(noDataSet));
    }

    @Test
    void metricsToDisplayAreImportedByDisplayName() throws Exception {
        FormView v = fromDataSet("bar_indexdisplayconfig");
        // The file names metrics by display name, and the bill stores codes: 金额 becomes f2, and
        // "金额 数量" becomes "f2,f3,".
        byte[] file = xlsx(new String[][]{{"提问指标", "显示指标"}, {"金额", "金额 数量"}});
        Host.upload(v, "advcontoolbarap", "indexconfig_import", Map.of("a.xlsx", file));
        assertEquals("导入成功 1 行。", lastMessage(v));
        assertEquals("f2 f2,f3,", v.getModel().getValue("askindex", 0) + " " + v.getModel().getValue("displayindex", 0));

        // A second column headed 指标 instead of 显示指标 makes the whole file refused.
        Host.upload(v, "advcontoolbarap", "indexconfig_import", Map.of("b.xlsx", xlsx(new String[][]{{"提问指标", "指标"}, {"金额", "金额"}})));
        assertEquals("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。", lastMessage(v));
        // Rows naming unknown metrics are skipped and listed by their Excel row number (the header
        // is row 1), so the bill keeps its single row.
        Host.upload(v, "advcontoolbarap", "indexconfig_import", Map.of("c.xlsx", xlsx(new String[][]{{"提问指标", "显示指标"}, {"利润", "金额"}, {"数量", "件数"}})));
        assertEquals("部分导入成功，导入成功 0 行，失败 2 行。\r\n以下 excel 序号的指标导入有异常：\r\n提问指标不存在，序号【2】\r\n显示指标不存在，序号【3】\r\n",
                lastMessage(v));
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));

        // Importing the first file again adds a second row with the same asked metric; the save is
        // refused listing rows 1 and 2, and it succeeds once row 1 is deleted.
        Host.upload(v, "advcontoolbarap", "indexconfig_import", Map.of("a.xlsx", file));
        assertEquals(false, Host.operate(v, "save").isSuccess());
        assertEquals("【提问指标】不可重复，序号：1、2", lastMessage(v));
        v.getModel().deleteEntryRow("entryentity", 1);
        Host.operate(v, "save");
        v.close();
        FormView again = fromDataSet("bar_indexdisplayconfig");
        assertEquals(v.getModel().getDataEntity().getPkValue(), again.getModel().getDataEntity().getPkValue());
        assertEquals("f2,f3,", again.getModel().getValue("displayindex", 0));
    }

    @Test
    void aFileThatIsNoWorkbookIsNotReportedAsImported() {
        FormView v = fromDataSet("bar_indexdisplayconfig");
        // Bytes that are no workbook end in 导入失败！ instead of a success message.
        Host.upload(v, "advcontoolbarap", "indexconfig_import", Map.of("a.xlsx", "no workbook".getBytes()));
        assertEquals("导入失败！", lastMessage(v));
    }

    @Test
    void anAskedMetricIsTypedOnce() {
        FormView v = fromDataSet("bar_indexdisplayconfig");
        v.getModel().createNewEntryRow("entryentity");
        v.getModel().createNewEntryRow("entryentity");
        Host.setValue(v, "askindex", "f2", 0);
        v.getModel().setEntryCurrentRowIndex("entryentity", 1);
        // The same asked metric on a second row is refused and cleared.
        Host.setValue(v, "askindex", "f2", 1);
        assertEquals("【提问指标】不允许重复", lastMessage(v));
        assertEquals("", v.getModel().getValue("askindex", 1));
    }

    @Test
    void predictiveAndInterpretationConfigsAreOnePerDataSetAndTheme() {
        // Saved, closed and reopened: the predictive config keeps its primary key and is stored
        // against data set 701.
        FormView predictive = fromDataSet("predictiveconfig");
        Host.operate(predictive, "save");
        predictive.close();
        assertEquals(predictive.getModel().getDataEntity().getPkValue(), fromDataSet("predictiveconfig").getModel().getDataEntity().getPkValue());
        assertEquals(701L, Db.rows("select fdatasetid from t_cbi_predictive_config").get(0).get("fdatasetid"));

        // The interpretation config follows the same pattern, but is opened from theme 801 and
        // stored by fthemeid.
        FormView theme = Host.openBill("gai_cbi_theme_singledata", 801L);
        Host.operate(theme, "dataintconfig");
        FormView interpretation = Host.lastOpened();
        Host.operate(interpretation, "save");
        interpretation.close();
        Host.operate(theme, "dataintconfig");
        assertEquals(interpretation.getModel().getDataEntity().getPkValue(), Host.lastOpened().getModel().getDataEntity().getPkValue());
        assertEquals(801L, Db.rows("select fthemeid from t_cbi_dataset_interpretio").get(0).get("fthemeid"));
    }
}
