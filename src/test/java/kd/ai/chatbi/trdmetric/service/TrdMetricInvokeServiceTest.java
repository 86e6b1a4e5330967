package kd.ai.chatbi.trdmetric.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.servers.metric.SampleMetricPlugin;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.ai.chatbi.sdk.trdmetric.vo.MutilQueryDimValueParamVo;
import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrdMetricInvokeServiceTest {
    private static final String PLUGIN = SampleMetricPlugin.class.getName();

    @BeforeEach
    void setUp() {
        Db.reset();
        Db.load("{\"cbi_trd_metric\": [{\"id\": 301, \"number\": \"M1\", \"name\": \"销售指标库\", \"implclass\": \"" + PLUGIN + "\"}],"
                + " \"cbi_datasource\": [{\"id\": 201, \"number\": \"DS1\", \"sourcetype\": \"6\", \"trdmetricid\": 301, \"trdindexid\": \"t_sales\"}]}");
        SampleMetricPlugin.defineModel("M1", JSON.parseObject("{\"number\": \"M1\", \"metrics\": [{\"code\": \"amount\"}]}"));
        SampleMetricPlugin.defineTable("t_sales", List.of(JSON.parseObject("{\"region\": \"北京\"}"),
                JSON.parseObject("{\"region\": \"上海\"}"), JSON.parseObject("{\"region\": \"北京\"}")));
    }

    @Test
    void callsThePluginThatTheLibraryNames() {
        String model = TrdMetricInvokeService.invoke("", PLUGIN, "getMetricModel", "M1");
        assertEquals("amount", JSON.parseObject(model).getJSONArray("metrics").getJSONObject(0).getString("code"));
        assertEquals(model, TrdMetricInvokeService.invoke("201", "getMetricModel", null));

        MutilQueryDimValueParamVo param = new MutilQueryDimValueParamVo();
        param.setTableName("t_sales");
        param.setDimensionField("region");
        param.setSize(10);
        JSONObject values = JSON.parseObject(TrdMetricInvokeService.invoke("201", "getDimEnumValueForVector", param));
        assertTrue(values.getBooleanValue("status"));
        assertEquals(List.of("北京", "上海"), values.getJSONObject("data").getJSONArray("data").toJavaList(String.class));
    }

    @Test
    void aPluginClassThatDoesNotExistFails() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> TrdMetricInvokeService.invoke("", "com.example.NoSuchPlugin", "getMetricModel", "M1"));
        assertTrue(e.getMessage().contains("实例化类失败"), e.getMessage());
    }
}
