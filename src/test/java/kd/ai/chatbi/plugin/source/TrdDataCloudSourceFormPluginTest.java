/*
 * Exercises the connection guide cbi_ds_guide_datacloud against a local DataCloudServer that is
 * started before each test and closed after it. The server is set up with one app credential, one
 * data centre and that centre's two spaces. The database holds two saved connections: 611, which
 * source 501 uses, and 612, which nothing uses. The tests add, check, save and delete connections,
 * and turn a space's table and ticked fields into the returned source payload.
 */
package kd.ai.chatbi.plugin.source;

import static kd.ai.chatbi.TestKit.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.datacloud.DataCloudServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DataCloud connections (data centres, checks, test, save, delete) and a space's table and fields into a new source. */
class TrdDataCloudSourceFormPluginTest {
    /**
     * One server per test, created in start() and closed in stop(), so its credentials and space
     * tree are the same in every test.
     */
    private DataCloudServer server;

    @BeforeEach
    void start() {
        // The three maps hold, in order, the app id with its secret, account 1001 with its
        // data-centre name, and account 1001 with its space tree. Space s1 holds t_order with a
        // text field and a number field; s2 holds t_staff with no fields.
        server = new DataCloudServer(Map.of("cbi", "s3cret"), Map.of("1001", "主数据中心"), Map.of("1001", JSON.parseObject(
                "{\"dataspaceList\": [{\"dataspaceId\": \"s1\", \"dataspaceName\": \"sales\", \"tableList\": [{\"tableName\": \"t_order\", \"tableAlias\": \"订单\","
                        + " \"fields\": [{\"name\": \"region\", \"alias\": \"区域\", \"type\": \"string\"}, {\"name\": \"amount\", \"alias\": \"金额\", \"type\": \"number\"}]}]},"
                        + " {\"dataspaceId\": \"s2\", \"dataspaceName\": \"hr\", \"tableList\": [{\"tableName\": \"t_staff\", \"tableAlias\": \"员工\", \"fields\": []}]}]}"))).start();
        Host.reset();
        // As the delete test shows, 611, the one with the later modify time, is entry row 0 and
        // 612 is row 1.
        Db.load("{\"bos_user\": [{\"id\": 1}], \"cbi_trd_metric\": [{\"id\": 611, \"name\": \"运营DataCloud\", \"trdtype\": \"DataCloud\", \"domain\": \"http://127.0.0.1:1\","
                + " \"modifytime\": \"2025-01-02 10:00:00\"}, {\"id\": 612, \"name\": \"旧DataCloud\", \"trdtype\": \"DataCloud\", \"modifytime\": \"2025-01-01 10:00:00\"}],"
                + " \"cbi_datasource\": [{\"id\": 501, \"name\": \"运营订单\", \"sourcetype\": \"8\", \"trdmetricid\": 611}]}");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void aNewConnectionIsCheckedSavedAndATableOfItsSpaceBecomesASource() {
        FormView v = Host.open("cbi_ds_guide_datacloud", null);
        Host.click(v, "btn_addtrd");
        Host.setValue(v, "name", "运营DataCloud");
        Host.setValue(v, "appid", "cbi");
        Host.setValue(v, "appsecret", "wrong");
        Host.setValue(v, "domain", server.url());
        // No account id is set yet, so this first check yields only the missing data-centre
        // message.
        Host.click(v, "connectcheck");
        Host.setValue(v, "appsecret", "s3cret");
        Host.setValue(v, "domain", server.url());
        Host.setValue(v, "accountid", "1001");
        // An empty JSON object and a plain bearer string each fail the header check, with
        // different messages; only the object with an Authorization entry lets the flow go on.
        Host.setValue(v, "gatewayauthconfig", "{}");
        Host.click(v, "connectcheck");
        Host.setValue(v, "gatewayauthconfig", "Bearer t");
        Host.click(v, "connectcheck");
        Host.setValue(v, "gatewayauthconfig", "{\"Authorization\": \"Bearer t\"}");
        // The first next is refused because the name matches saved connection 611. After the
        // rename, next saves the row with status announced and the secret as typed.
        Host.click(v, "btn_next");
        Host.setValue(v, "name", "销售DataCloud");
        Host.click(v, "btn_next");
        assertEquals(List.of("【数据中心】不可为空。", "【Header】字段请输入有效的JSON格式内容。例如：{\"Authorization\": \"Bearer token\"}",
                "【Header】格式不正确，请输入有效的JSON格式内容。例如：{\"Authorization\": \"Bearer token\"}", "指标库名称重复，请修改。"), texts(v));
        assertEquals(List.of(Map.of("ftrdtype", "DataCloud", "ftrdappsecret", "s3cret", "fstatus", "announced")),
                Db.rows("select ftrdtype, ftrdappsecret, fstatus from t_cbi_trd_metric where fname = '销售DataCloud'"));

        // Choosing a space refills the table entry from the server's tree: s2 puts t_staff at row
        // 0, then s1 puts t_order back.
        Host.setValue(v, "dbselect", "s2");
        assertEquals("t_staff", v.getModel().getValue("table_name", 0));
        Host.setValue(v, "dbselect", "s1");
        Host.rowClick(v, "dbentry", 0);
        // Only region, a text field, is ticked, so finish refuses with the number-field message,
        // which is the fifth text after the four above.
        Host.checkRows(v, "entfieldentry", 0);
        Host.click(v, "btn_finsh");
        assertEquals("至少要有一个数值类型的字段。", texts(v).get(4));
        // Ticking amount too lets finish return one source with sourcetype 8, the space name as
        // trdindexid, the table, its alias as the name, and the account; field index 1 is amount,
        // a metric.
        Host.checkRows(v, "entfieldentry", 1);
        Host.click(v, "btn_finsh");
        JSONObject source = JSON.parseObject(JSON.toJSONString(v.getReturnData())).getJSONArray("dataSourceList").getJSONObject(0);
        JSONObject ds = source.getJSONObject("dataSetCreate_dataSource");
        assertEquals(List.of("8", "sales", "t_order", "订单", "1001"), List.of(ds.getString("sourcetype"), ds.getString("trdindexid"),
                ds.getString("tablename"), ds.getString("name"), ds.getString("accountid")));
        assertEquals("METRIC", source.getJSONArray("dataSetCreate_dsMetaData").getJSONObject(1).getString("indextype"));
    }

    @Test
    void aUsedConnectionStaysAnUnusedOneIsDeleted() {
        FormView v = Host.open("cbi_ds_guide_datacloud", null);
        // With no row clicked, delete acts on row 0, connection 611, which 501 uses, so it is
        // refused. Row 1, 612, gets the confirm and is removed, leaving only 611.
        Host.operate(v, "deldbconfigentry");
        Host.rowClick(v, "entryentity", 1);
        Host.operate(v, "deldbconfigentry");
        Host.confirm(v, true);
        assertEquals(List.of("连接配置已被运营订单数据源引用，不允许删除。", "连接配置删除后将无法恢复，确定要删除该配置吗？", "连接配置删除成功。"), texts(v));
        assertEquals(List.of(Map.of("fid", 611L)), Db.rows("select fid from t_cbi_trd_metric"));
    }

    @Test
    void anUnsavedConnectionIsNotDeleted() {
        FormView v = Host.open("cbi_ds_guide_datacloud", null);
        // A connection just added has no stored row, so delete removes nothing and both fixture
        // rows remain.
        Host.click(v, "btn_addtrd");
        Host.operate(v, "deldbconfigentry");
        assertEquals(2, Db.rows("select fid from t_cbi_trd_metric").size());
    }
}
