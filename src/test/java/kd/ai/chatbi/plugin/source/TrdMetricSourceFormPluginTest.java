/*
 * Exercises the metric-library guide cbi_datasource_guide_trd, with SampleMetricPlugin as the
 * implementation class. Before each test an app under a cloud is loaded, along with two saved
 * libraries that use the plugin (601, used by source 501, and 602, unused) and one library of
 * another type. Sample models are defined under library numbers. newLibrary fills a blank
 * connection; connectcheck tests it, btn_next saves it, and finish returns a dataSourceList that
 * source() and distinctNumbers() read. A model is either a list of metrics with dimensions or a
 * multi type whose tables have fields that carry metric or dimension roles.
 */
package kd.ai.chatbi.plugin.source;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.metric.SampleMetricPlugin;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Metric-library connections (test, save, delete) and metrics or tables into new sources. */
class TrdMetricSourceFormPluginTest {
    /**
     * Written as implclass in the fixture and typed into the plugin field; a name that does not
     * resolve to a class makes the first check fail.
     */
    private static final String PLUGIN = SampleMetricPlugin.class.getName();

    @BeforeEach
    void reset() {
        Host.reset();
        // Cloud 11 is stored as a string and shows up as fcloudid when a new library of app 2WZ1
        // is saved. 603 has another trdtype and is left out of the guide's list, which then has
        // only 601 and 602.
        Db.load("{\"bos_user\": [{\"id\": 1}], \"bos_cloud\": [{\"id\": \"11\", \"name\": \"人工智能云\"}],"
                + " \"bos_app\": [{\"id\": \"2WZ1\", \"number\": \"chatbi\", \"cloud\": \"11\"}],"
                + " \"cbi_trd_metric\": [{\"id\": 601, \"number\": \"OPS\", \"name\": \"运营指标库\", \"appid\": \"2WZ1\", \"implclass\": \"" + PLUGIN + "\","
                + " \"trdtype\": \"SaaS\", \"modifytime\": \"2025-01-02 10:00:00\"}, {\"id\": 602, \"number\": \"OLD\", \"name\": \"旧指标库\","
                + " \"appid\": \"2WZ1\", \"implclass\": \"" + PLUGIN + "\", \"trdtype\": \"SaaS\", \"modifytime\": \"2025-01-01 10:00:00\"},"
                + " {\"id\": 603, \"number\": \"DC\", \"name\": \"DataCloud\", \"trdtype\": \"DataCloud\"}],"
                + " \"cbi_datasource\": [{\"id\": 501, \"name\": \"运营明细\", \"sourcetype\": \"6\", \"trdmetricid\": 601}]}");
        // Models are keyed by library number: SALES has metric m1 with one dimension and m2 with
        // none, and MULTI has one table with a metric field and a dimension field.
        SampleMetricPlugin.defineModel("SALES", JSON.parseObject("{\"metrics\": [{\"id\": \"m1\", \"code\": \"sales\", \"name\": \"销售额\", \"type\": \"number\","
                + " \"dimensions\": [{\"id\": \"d1\", \"code\": \"region\", \"name\": \"区域\", \"type\": \"string\"}]},"
                + " {\"id\": \"m2\", \"code\": \"cost\", \"name\": \"成本\", \"type\": \"number\"}]}"));
        SampleMetricPlugin.defineModel("MULTI", JSON.parseObject("{\"type\": \"multi\", \"tables\": [{\"code\": \"t_sales\", \"name\": \"销售表\","
                + " \"fields\": [{\"code\": \"amount\", \"name\": \"金额\", \"fieldType\": \"number\", \"type\": \"metric\"},"
                + " {\"code\": \"city\", \"name\": \"城市\", \"fieldType\": \"string\", \"type\": \"dimension\"}]}]}"));
    }

    /**
     * Starts a blank library in a new guide and fills number, name, app (through its F7) and
     * plugin; the later steps of each test decide when it is checked or saved.
     */
    private static FormView newLibrary(String number, String name, String plugin) {
        FormView v = Host.open("cbi_datasource_guide_trd", null);
        Host.click(v, "btn_addtrd");
        Host.setValue(v, "number", number);
        Host.setValue(v, "name", name);
        Host.f7(v, "appid", "2WZ1", -1);
        Host.setValue(v, "plugin", plugin);
        return v;
    }

    /**
     * Returns the first returned source, round-tripped through JSON so that the nested values can
     * be read as JSONObject and JSONArray.
     */
    private static JSONObject source(FormView v) {
        return JSON.parseObject(JSON.toJSONString(v.getReturnData())).getJSONArray("dataSourceList").getJSONObject(0);
    }

    @Test
    void aNewLibraryIsTestedSavedAndItsMetricBecomesASource() {
        FormView v = newLibrary("SALES", "运营指标库", "no.such.Plugin");
        // the DataCloud library is not listed
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        // The unknown plugin class and then the number NOPE, which has no model, give the two
        // connection messages in that order. With SALES, the first next hits 601's name; after the
        // rename, next saves, and the empty finish reports that no field is ticked.
        Host.click(v, "connectcheck");
        Host.setValue(v, "plugin", PLUGIN);
        Host.setValue(v, "number", "NOPE");
        Host.click(v, "connectcheck");
        Host.setValue(v, "number", "SALES");
        Host.click(v, "btn_next");
        Host.setValue(v, "name", "销售指标库");
        Host.click(v, "btn_next");
        Host.click(v, "btn_finsh");
        assertEquals(List.of("连接指标库失败，请检查配置信息。", "连接指标库异常，请检查以下内容：\n1. 指标库服务是否正常运行；\n2. 配置信息是否正确（如所属应用、自定义插件等配置信息）。",
                "指标库名称重复，请修改。", "请选择至少一个字段"), texts(v));
        assertEquals(List.of(Map.of("fcloudid", "11", "ftrdtype", "SaaS", "fstatus", "announced")),
                Db.rows("select fcloudid, ftrdtype, fstatus from t_cbi_trd_metric where fnumber = 'SALES'"));

        // Ticking row 0 picks m1: the source is tagged single-index, and its fields are the metric
        // followed by its dimension, typed numeric and text.
        Host.checkRows(v, "entfieldentry", 0);
        Host.click(v, "btn_finsh");
        JSONObject source = source(v);
        assertEquals("saasSingleIndex", source.getJSONObject("dataSetCreate_dataSource").getString("sourcetypetag"));
        assertEquals("m1", source.getJSONObject("dataSetCreate_dataSource").getString("trdindexid"));
        JSONArray fields = source.getJSONArray("dataSetCreate_dsMetaData");
        assertEquals(List.of("sales METRIC NUM", "region DIMENSION TEXT"), fields.stream().map(f -> ((JSONObject) f).getString("fieldcode")
                + " " + ((JSONObject) f).getString("indextype") + " " + ((JSONObject) f).getString("fieldtype")).toList());
    }

    @Test
    void tablesOfAMultiTableLibraryAndDeletingOnlyUnusedLibraries() {
        // The number MULTI makes the plugin answer with the table model, so the finished source is
        // tagged multi-index and its first field, amount, is a metric.
        FormView v = newLibrary("MULTI", "多维指标库", PLUGIN);
        Host.click(v, "btn_next");
        Host.checkRows(v, "entfieldentry", 0);
        Host.click(v, "btn_finsh");
        JSONObject source = source(v);
        assertEquals("saasMultiIndex", source.getJSONObject("dataSetCreate_dataSource").getString("sourcetypetag"));
        assertEquals("METRIC", source.getJSONArray("dataSetCreate_dsMetaData").getJSONObject(0).getString("indextype"));

        // In a second guide, delete with no row clicked targets 601, which source 501 uses; row 1
        // is 602, which is confirmed and removed.
        FormView libraries = Host.open("cbi_datasource_guide_trd", null);
        Host.operate(libraries, "delconfigentry");
        Host.rowClick(libraries, "entryentity", 1);
        Host.operate(libraries, "delconfigentry");
        Host.confirm(libraries, true);
        assertEquals(List.of("连接配置已被运营明细数据源引用，不允许删除。", "连接配置删除后将无法恢复，确定要删除该配置吗？", "连接配置删除成功。"), texts(libraries));
        assertEquals(List.of(), Db.rows("select fid from t_cbi_trd_metric where fid = 602"));
    }

    /**
     * Counts distinct number values across all returned sources, so sources that share a number
     * count once.
     */
    private static int distinctNumbers(FormView v) {
        JSONArray sources = JSON.parseObject(JSON.toJSONString(v.getReturnData())).getJSONArray("dataSourceList");
        return new HashSet<>(sources.stream().map(s -> ((JSONObject) s).getJSONObject("dataSetCreate_dataSource").getString("number")).toList()).size();
    }

    @Test
    void eachPickOfAFinishGetsItsOwnNumberAndUntickedCardsGo() {
        // All three tables share one metric field, so only their codes and names tell them apart.
        String field = "\"fields\": [{\"code\": \"amount\", \"name\": \"金额\", \"fieldType\": \"number\", \"type\": \"metric\"}]";
        SampleMetricPlugin.defineModel("TABLES", JSON.parseObject("{\"type\": \"multi\", \"tables\": [{\"code\": \"t_a\", \"name\": \"甲表\", " + field
                + "}, {\"code\": \"t_b\", \"name\": \"乙表\", " + field + "}, {\"code\": \"t_c\", \"name\": \"丙表\", " + field + "}]}"));
        FormView v = newLibrary("TABLES", "多表指标库", PLUGIN);
        Host.click(v, "btn_next");
        Host.checkRows(v, "entfieldentry", 0, 1, 2);
        // two neighbouring tables unticked at once lose both cards
        Host.selectRows(v, "entfieldentry", List.<Object>of(2));
        // Only row 2's card is left; ticking row 0 again and finishing yields two sources with two
        // different numbers.
        assertEquals(1, v.getModel().getEntryRowCount("field_card_entry"));
        Host.checkRows(v, "entfieldentry", 0);
        Host.click(v, "btn_finsh");
        assertEquals(2, distinctNumbers(v));

        // The same rule for two plain metrics picked in one finish: each gets its own number.
        SampleMetricPlugin.defineModel("PAIR", JSON.parseObject("{\"metrics\": [{\"id\": \"m1\", \"code\": \"sales\", \"name\": \"销售额\", \"type\": \"number\","
                + " \"dimensions\": []}, {\"id\": \"m2\", \"code\": \"cost\", \"name\": \"成本\", \"type\": \"number\", \"dimensions\": []}]}"));
        v = newLibrary("PAIR", "销售指标库", PLUGIN);
        Host.click(v, "btn_next");
        Host.checkRows(v, "entfieldentry", 0, 1);
        Host.click(v, "btn_finsh");
        assertEquals(2, distinctNumbers(v));
    }

    @Test
    void anUnsavedConfigIsNotDeletedAndOneWithoutCloudIsSaved() {
        FormView v = Host.open("cbi_datasource_guide_trd", null);
        // The blank row just added is the current one and has nothing saved, so delete only
        // reports that a config must be chosen.
        Host.click(v, "btn_addtrd");
        Host.operate(v, "delconfigentry");
        assertEquals("请先选择要删除的连接配置。", lastMessage(v));

        // Model OLD exists but is empty. Clicking row 1 selects saved library 602, which has no
        // cloud in the fixture, and renaming it then pressing next updates that row's name in
        // place.
        SampleMetricPlugin.defineModel("OLD", JSON.parseObject("{\"metrics\": []}"));
        Host.rowClick(v, "entryentity", 1);
        Host.setValue(v, "name", "旧库");
        Host.click(v, "btn_next");
        assertEquals(List.of(Map.of("fname", "旧库")), Db.rows("select fname from t_cbi_trd_metric where fid = 602"));
    }
}
