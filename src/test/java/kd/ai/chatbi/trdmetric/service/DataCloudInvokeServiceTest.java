/*
 * Checks the DataCloud path against a local DataCloudServer, which knows one app with its secret,
 * account 1001's data-centre name and that account's warehouse. The source guide's connection
 * check caches the warehouse table list in the page cache, and getDwTableMeta reads one table's
 * fields with the same credentials. Data source 201, of source type "8", is bound to third-party
 * metric library 301 and reads distinct dimension values from the warehouse rows, capped by a
 * limit.
 */
package kd.ai.chatbi.trdmetric.service;

import static kd.ai.chatbi.TestKit.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.datacloud.DataCloudServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.ai.chatbi.common.DataModelMetricMapUtil;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataCloudInvokeServiceTest {
    /**
     * One data space, "sales", holds table "t_order" with two fields. Its three rows have regions
     * "北京", "上海", "北京", so the distinct values in first-seen order are "北京" then "上海".
     */
    private static final JSONObject WAREHOUSE = JSON.parseObject("{\"dataspaceList\": [{\"dataspaceId\": \"s1\", \"dataspaceName\": \"sales\","
            + " \"tableList\": [{\"tableName\": \"t_order\", \"tableAlias\": \"订单\","
            + " \"fields\": [{\"name\": \"region\", \"alias\": \"区域\", \"type\": \"string\"}, {\"name\": \"amount\", \"alias\": \"金额\", \"type\": \"decimal\"}],"
            + " \"rows\": [{\"region\": \"北京\", \"amount\": 1}, {\"region\": \"上海\", \"amount\": 2}, {\"region\": \"北京\", \"amount\": 3}]}]}]}");

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** The DataCloud source guide: the domain lists the data centres, the connection check reads the tables. */
    private static FormView connect(String domain, String secret) {
        FormView guide = Host.open("cbi_ds_guide_datacloud", null);
        Host.setValue(guide, "name", "DC");
        Host.setValue(guide, "appid", "cbi");
        Host.setValue(guide, "appsecret", secret);
        Host.setValue(guide, "gatewayauthconfig", "{\"Authorization\": \"Bearer gw\"}");
        Host.setValue(guide, "domain", domain);
        Host.setValue(guide, "accountid", "1001");
        Host.click(guide, "connectcheck");
        return guide;
    }

    @Test
    void theGuideAndTheDataSourcesReadTheWarehouse() {
        try (DataCloudServer server = new DataCloudServer(Map.of("cbi", "s3cret"), Map.of("1001", "主数据中心"),
                Map.of("1001", WAREHOUSE)).start()) {
            FormView guide = connect(server.url(), "s3cret");
            assertTrue(shown(guide, "连接成功。"), guide.getMessages().toString());
            // The table list is read from the page cache under "metriccontent", not from the form
            // model.
            JSONObject tables = JSON.parseObject(guide.getPageCache().get("metriccontent"));
            assertEquals("订单", tables.getJSONArray("dataspaceList").getJSONObject(0).getJSONArray("tableList").getJSONObject(0).getString("tableAlias"));
            JSONObject auth = JSON.parseObject("{\"domain\": \"" + server.url() + "\", \"appId\": \"cbi\", \"appSecret\": \"s3cret\", \"accountId\": \"1001\"}");
            assertEquals("金额", DataCloudInvokeService.getDwTableMeta(auth, "sales", "t_order").getJSONArray("fields").getJSONObject(1).getString("alias"));

            // Loaded inside the try block because the library's domain has to be the running
            // server's URL.
            Db.load("{\"cbi_trd_metric\": [{\"id\": 301, \"name\": \"DC\", \"trdtype\": \"DataCloud\", \"domain\": \"" + server.url()
                    + "\", \"trdappid\": \"cbi\", \"trdappsecret\": \"s3cret\"}], \"cbi_datasource\": [{\"id\": 201, \"sourcetype\": \"8\","
                    + " \"trdmetricid\": 301, \"trdindexid\": \"sales\", \"tablename\": \"t_order\", \"accountid\": \"1001\"}]}");
            assertEquals(List.of("北京", "上海"), DataModelMetricMapUtil.queryDimensionValue(201L, "region", 10));
            // A limit of 1 keeps only the first distinct value, "北京".
            assertEquals(List.of("北京"), DataModelMetricMapUtil.queryDimensionValue(201L, "region", 1));

            FormView refused = connect(server.url(), "wrong");
            // A wrong secret is expected to give a message that starts with the DataCloud
            // connection-error prefix; the rest of the text is not checked.
            assertTrue(refused.getMessages().stream().anyMatch(m -> m.text.startsWith("连接DataCloud指标库异常")), refused.getMessages().toString());
        }
    }
}
