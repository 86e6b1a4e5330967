/*
 * Tests the dialogs that add more fields to a metric-library or DataCloud source. The dialog lists
 * the remote fields and marks the ones already bound. Rows picked in the list also appear as
 * cards, and OK copies them to the source's field grid. The metric library comes from model M1
 * with a region dimension, and DataCloud comes from a local server that serves WAREHOUSE.
 */
package kd.ai.chatbi.plugin.source;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.datacloud.DataCloudServer;
import chatbi.servers.metric.SampleMetricPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

/** More fields for a metric-library or DataCloud source, picked from the remote table. */
class SourceFieldDialogsTest {
    /**
     * One dataspace with table t_order and three fields. The alias 城市(市) holds brackets so the
     * tests can check how they are handled.
     */
    private static final JSONObject WAREHOUSE = JSON.parseObject("{\"dataspaceList\": [{\"dataspaceId\": \"s1\", \"dataspaceName\": \"sales\","
            + " \"tableList\": [{\"tableName\": \"t_order\", \"tableAlias\": \"订单\", \"fields\": [{\"name\": \"region\", \"alias\": \"区域\", \"type\": \"string\"},"
            + " {\"name\": \"city\", \"alias\": \"城市(市)\", \"type\": \"string\"}, {\"name\": \"amount\", \"alias\": \"金额\", \"type\": \"number\"}], \"rows\": []}]}]}");

    @BeforeEach
    void setUp() {
        Host.reset();
        Db.loadFile(Path.of("src/test/resources/rows/sources.json"));
        SampleMetricPlugin.defineModel("M1", JSON.parseObject(String.format(SourceFormPluginTest.MODEL, SourceFormPluginTest.REGION)));
    }

    /**
     * Renders each field row as code:displayname:indextype; so a whole grid compares as one
     * string.
     */
    private static String names(FormView source) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject r : source.getModel().getEntryEntity("fieldmeta")) {
            s.append(r.getString("code")).append(':').append(r.getString("displayname")).append(':').append(r.getString("indextype")).append(';');
        }
        return s.toString();
    }

    @Test
    void theLibrarysOtherDimensionsArePicked() {
        FormView source = Host.openBill("cbi_datasource", SourceFormPluginTest.TRD);
        Host.itemClick(source, "advcontoolbarap1", "bar_addnewfield");
        FormView dialog = Host.lastOpened();
        assertEquals("chatbi_add_field_trd", dialog.getFormId());
        // Row 1 is a dimension the source does not hold yet, so it is marked "0".
        assertEquals("0", dialog.getModel().getValue("field_isexist", 1));
        Host.rowClick(dialog, "entfieldentry", 1);
        Host.rowClick(dialog, "entfieldentry", 2);
        Host.click(dialog, "btnok");
        // The picked customer and month rows are added after the existing sales and region rows as
        // DIMENSIONs.
        assertEquals("sales:销售额:METRIC;region:区域:DIMENSION;customer:客户:DIMENSION;month:月份:DIMENSION;", names(source));

        // Redefining the model with no metrics makes the library's metric vanish. The dialog then
        // lists nothing and reports the metric missing from the latest configuration.
        SampleMetricPlugin.defineModel("M1", JSON.parseObject("{\"type\": \"single\", \"metrics\": []}"));
        Host.itemClick(source, "advcontoolbarap1", "bar_addnewfield");
        dialog = Host.lastOpened();
        assertEquals(0, dialog.getModel().getEntryRowCount("entfieldentry"));
        assertEquals("获取第三方数据源配置失败，最新配置中找不到该指标配置信息，该指标可能已被下架", lastMessage(dialog));
    }

    @Test
    void deletingABoundMetricFieldsCardKeepsThePickedRows() {
        // Month comes first in this model, so grid row 0 is month.
        SampleMetricPlugin.defineModel("M1", JSON.parseObject("{\"type\": \"single\", \"metrics\": [{\"id\": \"m_sales\", \"code\": \"sales\","
                + " \"name\": \"销售额\", \"dimensions\": [{\"id\": \"d3\", \"code\": \"month\", \"name\": \"月份\", \"type\": \"date\"}, " + SourceFormPluginTest.REGION
                + "{\"id\": \"d2\", \"code\": \"customer\", \"name\": \"客户\", \"type\": \"bd\", \"formId\": \"bd_customer\"}]}]}"));
        FormView source = Host.openBill("cbi_datasource", SourceFormPluginTest.TRD);
        Host.itemClick(source, "advcontoolbarap1", "bar_addnewfield");
        FormView dialog = Host.lastOpened();
        Host.checkRows(dialog, "entfieldentry", 0);
        // the card of the bound region field (grid row 1) is deleted; the picked month stays
        Host.rowClick(dialog, "field_card_entry", 0);
        Host.operate(dialog, "deletecardentry");
        Host.click(dialog, "btnok");
        // Deleting a bound field's card removes nothing from the source, and the picked month
        // still arrives.
        assertEquals("sales:销售额:METRIC;region:区域:DIMENSION;customer:客户:DIMENSION;month:月份:DIMENSION;", names(source));

        // opened without bound fields, a row is picked
        dialog = Host.open("chatbi_add_field_trd", Map.of("trdmetricid", 4000002001L, "trdindexid", "m_sales"));
        Host.rowClick(dialog, "entfieldentry", 0);
        // Picking one row adds exactly one card.
        assertEquals(1, dialog.getModel().getEntryRowCount("field_card_entry"));
    }

    @Test
    void deletingABoundDataCloudFieldsCardKeepsThePickedRows() {
        // The server accepts app cbi with its secret and serves account 1001's warehouse.
        // Try-with-resources stops it after the test.
        try (DataCloudServer server = new DataCloudServer(Map.of("cbi", "s3cret"), Map.of("1001", "主数据中心"), Map.of("1001", WAREHOUSE)).start()) {
            Db.load("{\"cbi_trd_metric\": [{\"id\": 4000002002, \"number\": \"DC1\", \"name\": \"DC\", \"trdtype\": \"DataCloud\", \"domain\": \""
                    + server.url() + "\", \"trdappid\": \"cbi\", \"trdappsecret\": \"s3cret\"}]}");
            Map<String, Object> params = Map.of("trdmetricid", 4000002002L, "trdindexid", "sales", "tablename", "t_order", "accountid", "1001");
            // Copies the parameters and adds amount as the bound field, so the dialog treats
            // amount as already present.
            Map<String, Object> bound = new java.util.HashMap<>(params);
            bound.put("fieldmeta", List.of(Map.of("fieldcode", "amount", "fieldname", "金额", "fieldtype", "NUM")));
            FormView dialog = Host.open("cbi_add_field_datacloud", bound);
            Host.checkRows(dialog, "entfieldentry", 0);
            // the card of the bound amount field (grid row 2) is deleted; the picked region stays
            Host.rowClick(dialog, "field_card_entry", 0);
            Host.operate(dialog, "deletecardentry");
            Host.click(dialog, "btnok");
            // The return data is the list of picked rows, and region is the first.
            assertEquals("region", ((List<?>) dialog.getReturnData()).stream().map(r -> ((DynamicObject) r).getString("field_number")).findFirst().orElse(null));

            // opened without bound fields, a row is picked
            dialog = Host.open("cbi_add_field_datacloud", params);
            Host.rowClick(dialog, "entfieldentry", 0);
            assertEquals(1, dialog.getModel().getEntryRowCount("field_card_entry"));
        }
    }

    @Test
    void theDataCloudTablesOtherFieldsArePicked() {
        try (DataCloudServer server = new DataCloudServer(Map.of("cbi", "s3cret"), Map.of("1001", "主数据中心"), Map.of("1001", WAREHOUSE)).start()) {
            Db.load("{\"cbi_trd_metric\": [{\"id\": 4000002002, \"number\": \"DC1\", \"name\": \"DC\", \"trdtype\": \"DataCloud\", \"domain\": \""
                    + server.url() + "\", \"trdappid\": \"cbi\", \"trdappsecret\": \"s3cret\"}, {\"id\": 4000002003, \"number\": \"DC2\", \"name\": \"DC2\","
                    + " \"trdtype\": \"DataCloud\", \"domain\": \"" + server.url() + "\", \"trdappid\": \"cbi\", \"trdappsecret\": \"wrong\"}],"
                    + " \"cbi_datasource\": [{\"id\": 4000002102, \"name\": \"订单\", \"sourcetype\": \"8\", \"trdmetricid\": 4000002002, \"trdindexid\": \"sales\","
                    + " \"tablename\": \"t_order\", \"accountid\": \"1001\", \"fieldmeta\": [{\"fieldcode\": \"amount\", \"displayname\": \"金额\","
                    + " \"fieldtype\": \"NUM\", \"indextype\": \"METRIC\", \"code\": \"amount\"}]}]}");
            FormView source = Host.openBill("cbi_datasource", 4000002102L);
            assertEquals("1001", source.getModel().getValue("accountid"));
            Host.itemClick(source, "advcontoolbarap1", "bar_addnewfield");
            FormView dialog = Host.lastOpened();
            // The dialog lists all three fields of t_order, including the already bound amount.
            assertEquals(3, dialog.getModel().getEntryRowCount("entfieldentry"));
            Host.rowClick(dialog, "entfieldentry", 1);
            Host.click(dialog, "btnok");
            // The brackets in the alias are replaced: 城市(市) becomes 城市_市. The string field is
            // added as a DIMENSION after the existing amount.
            assertEquals("amount:金额:METRIC;city:城市_市:DIMENSION;", names(source));

            // Library 4000002003 carries the wrong secret, so the server refuses its calls.
            FormView refused = Host.open("cbi_add_field_datacloud", Map.of("trdmetricid", 4000002003L, "trdindexid", "sales",
                    "tablename", "t_order", "accountid", "1001", "fieldmeta", List.of()));
            // a library whose app the DataCloud API refuses lists no field
            assertEquals(0, refused.getModel().getEntryRowCount("entfieldentry"));
        }
    }
}
