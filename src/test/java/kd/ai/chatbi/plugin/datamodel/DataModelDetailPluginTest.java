/*
 * Tests the data model workspace, reached the way a user does, from the model list's card; the
 * date configuration tab is its own view, found by form id. Messages are compared as the whole
 * list a view collected, so both their order and their number matter. Each test resets the host,
 * loads ROWS and creates the two tables the data sources point at.
 */
package kd.ai.chatbi.plugin.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.form.FormView;

/** Edit and save a data model in its workspace, publish / take offline there, its data-source &amp; date tab. */
class DataModelDetailPluginTest {

    /**
     * A user, two data sources with field metadata, three models and their date configurations,
     * and an agent that uses model 702. Model 704 already binds source 501's date field; model 701
     * has a configuration without any source.
     */
    static final String ROWS = "{\"bos_user\": [{\"id\": 2, \"name\": \"analyst\"}],"
            + " \"cbi_datasource\": [{\"id\": 4000000501, \"name\": \"销售\", \"sourcetype\": \"2\", \"tablename\": \"t_cbi_a_501\", \"fieldmeta\": ["
            + "{\"fieldcode\": \"fcolumn0\", \"code\": \"fdate\", \"displayname\": \"日期\", \"fieldtype\": \"DATE\", \"indextype\": \"DIMENSION\"},"
            + "{\"fieldcode\": \"fcolumn1\", \"code\": \"fregion\", \"displayname\": \"地区\", \"fieldtype\": \"TEXT\", \"indextype\": \"DIMENSION\"}]},"
            + " {\"id\": 4000000502, \"name\": \"库存\", \"sourcetype\": \"2\", \"tablename\": \"t_cbi_a_502\", \"fieldmeta\": ["
            + "{\"fieldcode\": \"fcolumn0\", \"code\": \"fmonth\", \"displayname\": \"日期\", \"fieldtype\": \"TEXT\", \"indextype\": \"DIMENSION\"}]}],"
            + " \"cbi_agent_datamodel\": [{\"id\": 4000000701, \"name\": \"销售模型\", \"status\": \"unannounced\", \"predata\": \"0\"},"
            + " {\"id\": 4000000702, \"name\": \"库存模型\", \"status\": \"announced\", \"predata\": \"0\"},"
            + " {\"id\": 4000000704, \"name\": \"财务模型\", \"status\": \"unannounced\", \"predata\": \"0\"}],"
            + " \"cbi_aggregation_date_conf\": [{\"id\": 801, \"datamodelid\": 4000000701, \"aggregationdatetype\": \"MONTH\"},"
            + " {\"id\": 804, \"datamodelid\": 4000000704, \"aggregationdatetype\": \"MONTH\", \"aggdateformat\": \"yyyy-MM\", \"dateentity\": ["
            + "{\"datasourceid\": 4000000501, \"datefield\": \"日期\", \"datefieldkey\": \"fdate\", \"dateformat\": \"yyyy-MM-dd\"}]}],"
            + " \"cbi_agent_base\": [{\"id\": 901, \"name\": \"销售助手\", \"status\": \"announced\", \"datamodel\": 4000000702}]}";

    @BeforeEach
    void load() {
        Host.reset();
        Db.load(ROWS);
        // Table and column names follow each source's tablename and fieldcode, with one row of
        // values.
        Db.exec("create table t_cbi_a_501 (fcolumn0 varchar(20), fcolumn1 varchar(20))");
        Db.exec("insert into t_cbi_a_501 values ('2024-01-15', '华东')");
        Db.exec("create table t_cbi_a_502 (fcolumn0 varchar(20))");
        Db.exec("insert into t_cbi_a_502 values ('2024-01')");
    }

    /** Opens a model from its card in the list; returns the workspace. */
    static FormView openModel(long id) {
        // Opening goes through the list so the workspace is launched as a card click would launch
        // it.
        FormView list = Host.open("cbi_agent_datamodel_list", null);
        Host.selectRows(list, "billlistap", List.of(id));
        Host.click(list, "cardflexpanelap3");
        return view("chatbi_datamodel_detail");
    }

    static FormView view(String formId) {
        // Takes the last open view with the form id, so a newer workspace wins over one opened
        // earlier and still open; throws if none is open.
        return Host.opened().stream().filter(v -> formId.equals(v.getFormId()) && !v.isClosed()).reduce((a, b) -> b).orElseThrow();
    }

    private static Object column(String sql) {
        // Value of the first column of the first row; fails when the query finds no row.
        return Db.rows(sql).get(0).values().iterator().next();
    }

    /** Binds the data source in the workspace's date tab. */
    static void bind(long dataSourceId) {
        // newentry opens a data source picker, and returning the selected source adds a date entry
        // for it.
        Host.operate(view("cbi_aggregation_date_conf"), "newentry");
        FormView picker = Host.lastOpened();
        Host.selectRows(picker, "billlistap", List.of(dataSourceId));
        Host.operate(picker, "returndata");
    }

    @Test
    void renameBindASourceAndSave() {
        FormView d = openModel(4000000704L);
        bind(4000000502L);
        Host.click(d, "editname");
        Host.setValue(d, "newname", "销售模型");
        // The first save is refused because model 701 already has this name; the second, with a
        // new name, saves.
        Host.operate(d, "save");
        Host.setValue(d, "newname", "渠道模型");
        Host.operate(d, "save");
        assertEquals("[tip: 数据模型名称重复，请修改。, success: 保存成功。]", d.getMessages().toString());
        assertEquals("渠道模型", column("select fname from t_cbi_datamodel where fid = 4000000704"));
        // Rows come in entry order: the preset 501 binding first, then source 502 with key fmonth
        // and the model's yyyy-MM format.
        assertEquals(List.of(Map.of("fdatefieldkey", "fdate", "fdateformat", "yyyy-MM-dd"), Map.of("fdatefieldkey", "fmonth", "fdateformat", "yyyy-MM")),
                Db.rows("select fdatefieldkey, fdateformat from t_cbi_datasource_config where fid = 804 order by fseq"));
    }

    @Test
    void aNewModelBecomesUnannouncedOnItsFirstSave() {
        FormView list = Host.open("cbi_agent_datamodel_list", null);
        Host.operate(list, "new");
        FormView d = view("chatbi_datamodel_detail");
        // A model created from the list gets the default name and becomes unannounced on its first
        // save; closing afterwards keeps its row.
        Host.operate(d, "save");
        assertEquals("unannounced", column("select fstatus from t_cbi_datamodel where fname = '未命名指标模型'"));
        Host.close(d);
        assertEquals(1, Db.rows("select fid from t_cbi_datamodel where fname = '未命名指标模型'").size());
    }

    @Test
    void closingWithUnsavedTabsAsksFirst() {
        FormView d = openModel(4000000704L);
        // An unsaved change in the date tab makes close ask first. Declining keeps the workspace
        // open, and accepting closes it without saving, so the stored type stays MONTH.
        Host.setValue(view("cbi_aggregation_date_conf"), "aggregationdatetype", "DAY");
        Host.operate(d, "close");
        Host.confirm(d, false);
        assertFalse(d.isClosed());
        Host.operate(d, "close");
        Host.confirm(d, true);
        assertTrue(d.isClosed());
        assertEquals("MONTH", column("select faggregationdatetype from t_cbi_aggregation_date_conf where fid = 804"));
    }

    @Test
    void aModelEditedElsewhereOpensReadOnly() {
        DataMutex.create().release("chatbi_datamodel_detail", "4000000704", "1"); // held by a workspace another test left open
        // User 2 is named analyst in ROWS, which is why the messages name analyst.
        DataMutex.create().require("chatbi_datamodel_detail", "4000000704", "modify", "2");
        try {
            FormView d = openModel(4000000704L);
            assertEquals("VIEW", d.getFormShowParameter().getCustomParam("operate"));
            Host.operate(d, "modify");
            // The same error is collected twice, matching the open and the modify attempt.
            assertEquals("[error: 该数据模型正在被用户analyst编辑，请稍后再试, error: 该数据模型正在被用户analyst编辑，请稍后再试]",
                    d.getMessages().toString());
        } finally {
            DataMutex.create().release("chatbi_datamodel_detail", "4000000704", "2");
        }
        // A preset model opens for viewing even with no lock held by anyone.
        Db.exec("update t_cbi_datamodel set fpredata = '1' where fid = 4000000701");
        assertEquals("VIEW", openModel(4000000701L).getFormShowParameter().getCustomParam("operate"));
    }

    @Test
    void publishAndTakeOffline() {
        FormView d = openModel(4000000704L);
        // Publishing and then taking offline each leave one success message, in that order.
        Host.operate(d, "release");
        assertEquals("announced", column("select fstatus from t_cbi_datamodel where fid = 4000000704"));
        Host.operate(view("chatbi_datamodel_detail"), "offline");
        assertEquals("offline", column("select fstatus from t_cbi_datamodel where fid = 4000000704"));
        assertEquals("[success: 发布成功。, success: 下线成功。]", d.getMessages().toString());

        FormView empty = openModel(4000000701L);
        // Model 701 has no data source bound, so publishing it is refused.
        Host.operate(empty, "release");
        FormView used = openModel(4000000702L);
        // Model 702 is used by agent 901, so going offline is refused and it stays announced.
        Host.operate(used, "offline");
        assertEquals("[tip: 请至少添加一个数据源。]", empty.getMessages().toString());
        assertEquals("[tip: 该数据模型已被销售助手引用，禁止下线。]", used.getMessages().toString());
        assertEquals("announced", column("select fstatus from t_cbi_datamodel where fid = 4000000702"));
    }

    @Test
    void dateFieldFormatAndAggregationType() {
        FormView d = openModel(4000000704L);
        FormView agg = view("cbi_aggregation_date_conf");
        // A text dimension picked as the date field gives a format warning and an empty format,
        // and saving then asks for the date field to be filled as required.
        Host.setValue(agg, "datefield", "地区", 0);
        assertEquals("[tip: 请检查维度值格式]", agg.getMessages().toString());
        assertEquals("", agg.getModel().getValue("dateformat", 0));
        Host.operate(d, "save");
        assertEquals("[tip: 请按要求填写“聚合日期映射字段”。]", d.getMessages().toString());
        // The date field fills in its day format; aggregation type DAY gives yyyy-MM-dd and YEAR
        // gives yyyy.
        Host.setValue(agg, "datefield", "日期", 0);
        assertEquals("yyyy-MM-dd", agg.getModel().getValue("dateformat", 0));
        Host.setValue(agg, "aggregationdatetype", "DAY");
        assertEquals("yyyy-MM-dd", agg.getModel().getValue("aggdateformat"));
        Host.setValue(agg, "aggregationdatetype", "YEAR");
        assertEquals("yyyy", agg.getModel().getValue("aggdateformat"));
    }

    @Test
    void deletingABoundSourceAsksFirst() {
        openModel(4000000704L);
        FormView agg = view("cbi_aggregation_date_conf");
        // Clicking the row selects it. deleteentry only asks, and the row goes once the confirm is
        // accepted.
        Host.rowClick(agg, "dateentity", 0);
        Host.operate(agg, "deleteentry");
        assertEquals(1, agg.getModel().getEntryRowCount("dateentity"));
        Host.confirm(agg, true);
        assertEquals(0, agg.getModel().getEntryRowCount("dateentity"));
    }
}
