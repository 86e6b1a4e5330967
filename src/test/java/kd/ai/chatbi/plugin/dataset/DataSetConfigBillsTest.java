package kd.ai.chatbi.plugin.dataset;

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

/** The configuration bills a data set opens: J46 drill-down, J47 + J48 efficient metrics. */
class DataSetConfigBillsTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Db.loadFile(Path.of("examples/issue16/rows.json"));
    }

    private static String lastMessage(FormView v) {
        return v.getMessages().get(v.getMessages().size() - 1).text;
    }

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
        Host.setValue(v, "firstlevel", "f1", 0);
        Host.setValue(v, "mulcombo", "f4", 0);
        Host.setValue(v, "firstlevel", "f4", 1);
        Host.setValue(v, "mulcombo", "f1", 1);
        Host.operate(v, "save");
        v.close();

        FormView again = fromDataSet("baritemap_dmconfig");
        assertEquals(v.getModel().getDataEntity().getPkValue(), again.getModel().getDataEntity().getPkValue());
        assertEquals("f1>f4", again.getModel().getValue("firstlevel", 0) + ">" + again.getModel().getValue("mulcombo", 0));
        assertEquals(2, again.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void drillDownRefusesARepeatedOrSelfDrillingDimension() {
        FormView v = fromDataSet("baritemap_dmconfig");
        v.getModel().createNewEntryRow("entryentity");
        v.getModel().createNewEntryRow("entryentity");
        Host.setValue(v, "firstlevel", "f1", 0);
        Host.setValue(v, "mulcombo", "f1", 0);
        assertEquals("下钻维度不允许包含已选中的一级维度", lastMessage(v));
        v.getModel().setEntryCurrentRowIndex("entryentity", 1);
        Host.setValue(v, "firstlevel", "f1", 1);
        assertEquals("一级维度不允许重复", lastMessage(v));
        assertEquals("", v.getModel().getValue("firstlevel", 1));
        Host.setValue(v, "mulcombo", "f4", 1);
        assertEquals(false, Host.operate(v, "save").isSuccess());
        assertEquals(0L, Db.rows("select count(*) n from t_cbi_dataset_dmcf").get(0).get("n"));
    }

    @Test
    void efficientMetricsArePickedInATransferList() {
        FormView v = fromDataSet("baritemap_dmaconfig");
        Host.operate(v, "bar_selectfile");
        FormView picker = Host.lastOpened();
        TransferContainer transfer = picker.getControl("transfercontainerap");
        assertEquals("f2=金额, f3=数量", transfer.toString().replaceAll("^items \\[(.*)], selected.*$", "$1"));
        transfer.setSelectedData(List.of("f2"));
        Host.click(picker, "btnok");
        assertEquals(Map.of("isSelect", true, "selectData", List.of(Map.of("id", "f2", "text", "金额"))), picker.getReturnData());
        assertEquals(",f2,", v.getModel().getValue("effindicators"));
        Host.setValue(v, "undimension", ",f4,");
        Host.operate(v, "save");
        assertEquals(List.of(Map.of("fdatasetid", 701L, "feffindicators", ",f2,", "fundimension", ",f4,")),
                Db.rows("select fdatasetid, feffindicators, fundimension from t_cbi_dimen_att_config"));

        FormView noDataSet = Host.open("cbi_dimension_att_config", null);
        assertEquals("未获取到数据集ID,无法初始化同步记录", lastMessage(noDataSet));
    }
}
