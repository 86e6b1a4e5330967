/*
 * Exercises the dimension tab of a data model. Saving the model rebuilds the flat dimension list
 * from the bound sources, a tree node previews its values per source and moves the default source,
 * and the hierarchy and association dialogs write back into the tab. Each test starts from the
 * fixture built by load(): two sources whose field codes and names overlap, one model whose date
 * config binds only the sales source, and a dimension config with three flat dimensions and two
 * dimension bills. Views are reached through the DataModelDetailPluginTest helpers, so openModel
 * must run before view or bind.
 */
package kd.ai.chatbi.plugin.datamodel;

import static kd.ai.chatbi.plugin.datamodel.DataModelDetailPluginTest.bind;
import static kd.ai.chatbi.plugin.datamodel.DataModelDetailPluginTest.openModel;
import static kd.ai.chatbi.plugin.datamodel.DataModelDetailPluginTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.mvc.form.FormView;

/** The dimension tab of a data model, its hierarchy dialog, its association dialog. */
class DataModelDimensionsTest {

    /**
     * Builds one fieldmeta JSON entry typed TEXT and DIMENSION. code is the key the dimension tab
     * stores, column is the physical column in the source table, and name is the display name.
     */
    private static String field(String code, String column, String name) {
        return "{\"fieldcode\": \"" + column + "\", \"code\": \"" + code + "\", \"displayname\": \"" + name
                + "\", \"fieldtype\": \"TEXT\", \"indextype\": \"DIMENSION\"}";
    }

    @BeforeEach
    void load() {
        // Clears host state so that views and messages from an earlier test do not leak into this
        // one.
        Host.reset();
        // The stock source names its farea field 地区 and reuses the code fregion for 区域, so it
        // shares a name with sales under another code and clashes on a code under another name.
        // The flat dimension fold matches no source field.
        Db.load("{\"cbi_datasource\": [{\"id\": 4000000501, \"name\": \"销售\", \"sourcetype\": \"2\", \"tablename\": \"t_cbi_a_501\", \"fieldmeta\": ["
                + field("fdate", "fcolumn0", "日期") + ", " + field("fregion", "fcolumn1", "地区") + ", " + field("fstore", "fcolumn2", "门店") + "]},"
                + " {\"id\": 4000000502, \"name\": \"库存\", \"sourcetype\": \"2\", \"tablename\": \"t_cbi_a_502\", \"fieldmeta\": ["
                + field("fmonth", "fcolumn0", "日期") + ", " + field("farea", "fcolumn1", "地区") + ", " + field("fregion", "fcolumn2", "区域") + "]}],"
                + " \"cbi_agent_datamodel\": [{\"id\": 4000000704, \"name\": \"财务模型\", \"status\": \"unannounced\"}],"
                + " \"cbi_aggregation_date_conf\": [{\"id\": 804, \"datamodelid\": 4000000704, \"aggregationdatetype\": \"MONTH\", \"dateentity\": ["
                + "{\"datasourceid\": 4000000501, \"datefield\": \"日期\", \"datefieldkey\": \"fdate\", \"dateformat\": \"yyyy-MM-dd\"}]}],"
                + " \"cbi_dimension_config\": [{\"id\": 805, \"datamodelid\": 4000000704, \"flatdimensions\": ["
                + "{\"flatdimensionname\": \"地区\", \"dimensiontype\": \"NORMAL\", \"flatdimensionkey\": \"fregion\"},"
                + "{\"flatdimensionname\": \"门店\", \"dimensiontype\": \"NORMAL\", \"flatdimensionkey\": \"fstore\"},"
                + "{\"flatdimensionname\": \"旧维度\", \"dimensiontype\": \"NORMAL\", \"flatdimensionkey\": \"fold\"}], \"dimensionbill\": ["
                + "{\"dimensionname\": \"地区\", \"dimensionclass\": \"NORMAL\", \"dimensionkey\": \"fregion\", \"joindataset\": 4000000501, \"default\": true},"
                + "{\"dimensionname\": \"门店\", \"dimensionclass\": \"NORMAL\", \"dimensionkey\": \"fstore\", \"joindataset\": 4000000501, \"default\": true}]}]}");
        // The physical source tables are created by hand because the value preview reads them. The
        // stock table shares 华东 with sales and adds 西南.
        Db.exec("create table t_cbi_a_501 (fcolumn0 varchar(20), fcolumn1 varchar(20), fcolumn2 varchar(20))");
        Db.exec("insert into t_cbi_a_501 values ('2024-01-15', '华东', '一店'), ('2024-02-03', '华北', '二店')");
        Db.exec("create table t_cbi_a_502 (fcolumn0 varchar(20), fcolumn1 varchar(20), fcolumn2 varchar(20))");
        Db.exec("insert into t_cbi_a_502 values ('2024-01', '华东', '东区'), ('2024-02', '西南', '西区')");
    }

    /** Binds the stock source in the date tab and saves the model: the dimension tab is rebuilt and saved. */
    private static FormView bindStockAndSave() {
        FormView d = openModel(4000000704L);
        bind(4000000502L);
        Host.operate(d, "save");
        return view("cbi_dimension_config");
    }

    @Test
    void flatDimensionsFollowTheSourcesWithUniqueKeys() {
        bindStockAndSave();
        // 地区, which both sources hold under different codes, yields one row. The stock source's 区域
        // collides on fregion and becomes fregion_001, the sales date field becomes a DATE
        // dimension, and fold is gone. The order by puts DATE last and sorts the rest by key, so
        // insert order does not matter.
        assertEquals(List.of(Map.of("fflatdimensionname", "地区", "fdimensiontype", "NORMAL", "fflatdimensionkey", "fregion"),
                        Map.of("fflatdimensionname", "区域", "fdimensiontype", "NORMAL", "fflatdimensionkey", "fregion_001"),
                        Map.of("fflatdimensionname", "门店", "fdimensiontype", "NORMAL", "fflatdimensionkey", "fstore"),
                        Map.of("fflatdimensionname", "日期", "fdimensiontype", "DATE", "fflatdimensionkey", "fdate")),
                Db.rows("select fflatdimensionname, fdimensiontype, fflatdimensionkey from t_cbi_dimension_flat where fid = 805"
                        + " order by case fdimensiontype when 'DATE' then 1 else 0 end, fflatdimensionkey"));
    }

    @Test
    void aFirstSaveKeysANameUsedAsDateAndAsNormalApart() {
        // 日期 is the sales source's date field and a plain dimension of the stock source, whose date field is 区域
        Db.exec("delete from t_cbi_dimension_flat");
        // The flat table was emptied just above, so the save below is a first save. This extra
        // date entry binds the stock source.
        Db.exec("insert into t_cbi_datasource_config (fid, fentryid, fseq, fdatasourceid, fdatefield, fdatefieldkey, fdateformat)"
                + " values (804, 8042, 2, 4000000502, '区域', 'fregion', 'yyyy-MM')");
        openModel(4000000704L);
        // The save is made on the dimension tab itself, not through the detail view.
        Host.operate(view("cbi_dimension_config"), "save");
        // Two distinct keys under the one name show that the DATE use and the NORMAL use were not
        // merged.
        assertEquals(2, Db.rows("select distinct fflatdimensionkey from t_cbi_dimension_flat where fflatdimensionname = '日期'").size());
    }

    @Test
    void aNodeShowsItsValuesPerSourceAndTheDefaultSourceMoves() {
        FormView dims = bindStockAndSave();
        ((TreeView) dims.getControl("dimensiontree")).clickNode("地区");
        // There is one preview row per distinct value across both sources. fcolumn1 marks with √
        // or × whether sales holds the value and fcolumn2 does the same for stock, so 华北 is sales
        // only and 西南 is stock only. rk counts from 0 and seq from 1.
        assertEquals("[{\"fcolumn2\":\"√\",\"fcolumn1\":\"√\",\"fcolumn0\":\"华东\",\"rk\":0,\"seq\":1}, {\"fcolumn2\":\"×\",\"fcolumn1\":\"√\",\"fcolumn0\":\"华北\",\"rk\":1,\"seq\":2},"
                + " {\"fcolumn2\":\"√\",\"fcolumn1\":\"×\",\"fcolumn0\":\"西南\",\"rk\":2,\"seq\":3}]",
                ((DataGrid) dims.getControl("valuepreviewentry")).getData().toString());
        // There is one source row for each source that carries a 地区 field.
        assertEquals(2, dims.getModel().getEntryRowCount("dimensionsourceentry"));
        // Ticking row 1 clears row 0. Unticking row 1 afterwards is undone, so the tab never ends
        // up with no default.
        Host.setValue(dims, "showdefault", true, 1);
        Host.setValue(dims, "showdefault", false, 1);
        assertEquals(List.of(false, true), List.of(dims.getModel().getValue("showdefault", 0), dims.getModel().getValue("showdefault", 1)));
        // dimensionbillseq is 1-based, so subtracting 1 gives the row of the matching dimension
        // bill. The default flag has moved from the sales bill to the stock bill.
        int stockRow = (int) dims.getModel().getValue("dimensionbillseq", 1) - 1;
        int salesRow = (int) dims.getModel().getValue("dimensionbillseq", 0) - 1;
        assertEquals(List.of(true, false), List.of(dims.getModel().getValue("default", stockRow), dims.getModel().getValue("default", salesRow)));
    }

    @Test
    void hierarchyDialogBuildsTheTree() {
        openModel(4000000704L);
        FormView dims = view("cbi_dimension_config");
        Host.click(dims, "hierarchysetup");
        FormView h = Host.lastOpened();
        Host.operate(h, "newentry");
        // OK on a row with no name is refused. This tip stays the only message, so the later OK is
        // accepted.
        Host.operate(h, "btnok");
        Host.setValue(h, "dimensiontreename", "地区", 0);
        // Selecting row 0 before insertentry places the inserted 门店 row under 地区.
        Host.rowClick(h, "treeentryentity", 0);
        Host.operate(h, "insertentry");
        Host.setValue(h, "dimensiontreename", "门店", 1);
        Host.setValue(h, "analysisdimension", "地区");
        Host.operate(h, "btnok");
        assertEquals("[tip: 维度名称不允许为空，请选择维度。]", h.getMessages().toString());
        assertEquals("地区", dims.getModel().getValue("analysisdimension"));
        Object regionId = dims.getModel().getEntryRowEntity("dimensionconftree", 0).getPkValue();
        Object storeId = dims.getModel().getEntryRowEntity("dimensionconftree", 1).getPkValue();
        // The top-level node gets pid 0 and the child holds its parent's primary key. The tree
        // control uses the same ids as strings.
        assertEquals(List.of(0L, regionId), List.of(dims.getModel().getValue("pid", 0), dims.getModel().getValue("pid", 1)));
        assertEquals(String.valueOf(regionId), ((TreeView) dims.getControl("dimensiontree")).getTreeNode(String.valueOf(storeId)).getParentid());
    }

    @Test
    void associationDialogFillsTheGroups() {
        openModel(4000000704L);
        FormView dims = view("cbi_dimension_config");
        Host.click(dims, "associationsetup");
        FormView a = Host.lastOpened();
        Host.operate(a, "newentry");
        Host.operate(a, "btnok");
        // The 700-fold value is refused with the length tip as soon as it is set, before any OK,
        // and the shorter value then replaces it.
        Host.setValue(a, "dimensiontreename", "地区,".repeat(700), 0);
        Host.setValue(a, "dimensiontreename", "地区,门店", 0);
        Host.operate(a, "btnok");
        // The messages are in order: the empty-group tip from the first OK, then the length tip
        // from the over-long value.
        assertEquals("[tip: 维度关联配置不允许为空，请选择维度。, tip: 维度关联配置超长，请修改。]", a.getMessages().toString());
        // The chosen dimension names reach the tab as one comma-separated string.
        assertEquals("地区,门店", dims.getModel().getValue("associationname", 0));
    }
}
