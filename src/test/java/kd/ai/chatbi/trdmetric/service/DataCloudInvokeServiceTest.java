package kd.ai.chatbi.trdmetric.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import chatbi.host.Db;
import chatbi.servers.datacloud.DataCloudServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DataCloudInvokeServiceTest {
    private static final JSONObject WAREHOUSE = JSON.parseObject("{\"dataspaceList\": [{\"dataspaceId\": \"s1\", \"dataspaceName\": \"sales\","
            + " \"tableList\": [{\"tableName\": \"t_order\", \"tableAlias\": \"订单\","
            + " \"fields\": [{\"name\": \"region\", \"alias\": \"区域\", \"type\": \"string\"}, {\"name\": \"amount\", \"alias\": \"金额\", \"type\": \"decimal\"}],"
            + " \"rows\": [{\"region\": \"北京\", \"amount\": 1}, {\"region\": \"上海\", \"amount\": 2}, {\"region\": \"北京\", \"amount\": 3}]}]}]}");

    /** The auth that the DataCloud source forms build from their fields. */
    private static JSONObject auth(String domain, String secret) {
        JSONObject auth = new JSONObject();
        auth.put("name", "DC");
        auth.put("domain", domain);
        auth.put("appId", "cbi");
        auth.put("appSecret", secret);
        auth.put("gatewayAuthConfig", "{\"Authorization\": \"Bearer gw\"}");
        auth.put("accountId", "1001");
        return auth;
    }

    @Test
    void readsDataCentresTablesFieldsAndDimensionValues() {
        try (DataCloudServer server = new DataCloudServer(Map.of("cbi", "s3cret"), Map.of("1001", "主数据中心"),
                Map.of("1001", WAREHOUSE)).start()) {
            assertEquals("[{\"accountId\":\"1001\",\"accountName\":\"主数据中心\"}]",
                    DataCloudInvokeService.getAllDatacenters(server.url(), auth(server.url(), "s3cret")));
            JSONObject space = DataCloudInvokeService.getDwTables(auth(server.url(), "s3cret")).getJSONArray("dataspaceList").getJSONObject(0);
            assertEquals("sales", space.getString("dataspaceName"));
            assertEquals("订单", space.getJSONArray("tableList").getJSONObject(0).getString("tableAlias"));
            JSONObject meta = DataCloudInvokeService.getDwTableMeta(auth(server.url(), "s3cret"), "sales", "t_order");
            assertEquals("金额", meta.getJSONArray("fields").getJSONObject(1).getString("alias"));

            Db.reset();
            Db.load("{\"cbi_trd_metric\": [{\"id\": 301, \"name\": \"DC\", \"trdtype\": \"DataCloud\", \"domain\": \"" + server.url()
                    + "\", \"trdappid\": \"cbi\", \"trdappsecret\": \"s3cret\"}], \"cbi_datasource\": [{\"id\": 201, \"sourcetype\": \"8\","
                    + " \"trdmetricid\": 301, \"trdindexid\": \"sales\", \"tablename\": \"t_order\", \"accountid\": \"1001\"}]}");
            assertEquals(Map.of("region", List.of("北京", "上海")),
                    JSON.parseObject(DataCloudInvokeService.getDwTablesDimValueForVector(201L, List.of("region"), 10)));
            assertEquals(Map.of("region", List.of("北京")),
                    JSON.parseObject(DataCloudInvokeService.getDwTablesDimValueForVector(201L, List.of("region"), 1)));

            assertNull(DataCloudInvokeService.getDwTables(auth(server.url(), "wrong")));
        }
    }
}
