/*
 * Checks that the third-party metric library form and the data sources bound to it both go through
 * the plugin class named in the library's implclass. Library 301 names SampleMetricPlugin, and
 * data source 201 (source type "6", tag "saasMultiIndex") points at it with index id "t_sales".
 * setUp defines the plugin's model "M1" and the rows of "t_sales". The library's "executeimpl"
 * operation is expected to store the plugin's model JSON in metriccontent, and invoking
 * "getMetricModel" through data source 201 is expected to return the same string.
 */
package kd.ai.chatbi.trdmetric.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.metric.SampleMetricPlugin;
import com.alibaba.fastjson.JSON;
import java.util.List;
import kd.ai.chatbi.common.DataModelMetricMapUtil;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrdMetricInvokeServiceTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Db.load("{\"bos_app\": [{\"id\": \"cbi_app\", \"number\": \"cbi\"}],"
                + " \"cbi_trd_metric\": [{\"id\": 301, \"number\": \"M1\", \"name\": \"销售指标库\", \"appid\": \"cbi_app\", \"implclass\": \""
                + SampleMetricPlugin.class.getName() + "\"}],"
                + " \"cbi_datasource\": [{\"id\": 201, \"number\": \"DS1\", \"sourcetype\": \"6\", \"sourcetypetag\": \"saasMultiIndex\","
                + " \"trdmetricid\": 301, \"trdindexid\": \"t_sales\"}]}");
        // The model is keyed by the library number "M1" and the table by the data source's
        // trdindexid, so both keys must match the rows loaded above.
        SampleMetricPlugin.defineModel("M1", JSON.parseObject("{\"number\": \"M1\", \"metrics\": [{\"code\": \"amount\"}]}"));
        SampleMetricPlugin.defineTable("t_sales", List.of(JSON.parseObject("{\"region\": \"北京\"}"),
                JSON.parseObject("{\"region\": \"上海\"}"), JSON.parseObject("{\"region\": \"北京\"}")));
    }

    @Test
    void theLibraryFormAndItsDataSourcesCallThePluginTheLibraryNames() {
        FormView library = Host.openBill("cbi_trd_metric", 301L);
        Host.operate(library, "executeimpl");
        String model = (String) library.getModel().getValue("metriccontent");
        assertEquals("amount", JSON.parseObject(model).getJSONArray("metrics").getJSONObject(0).getString("code"));
        // Equality with the stored string shows that both routes reach the same plugin and get an
        // identical model text.
        assertEquals(model, TrdMetricInvokeService.invoke("201", "getMetricModel", null));

        // The rows "北京", "上海", "北京" give two distinct values in first-seen order; with a limit of
        // 1 only "北京" is left.
        assertEquals(List.of("北京", "上海"), DataModelMetricMapUtil.queryDimensionValue(201L, "region", 10));
        assertEquals(List.of("北京"), DataModelMetricMapUtil.queryDimensionValue(201L, "region", 1));
    }
}
