/*
 * Tests editing a data source: save checks, checking fields against the metric library, adding and
 * copying fields, the data filter, and the value mapping. It also checks that changes reach the
 * stored mapping and the data model. Each test loads sources.json, defines model M1 with the
 * region dimension and clears cached config values. The cache is cleared again after each test, so
 * config rows a test loads take effect at once and do not leak into the next test.
 */
package kd.ai.chatbi.plugin.source;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.metric.SampleMetricPlugin;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Editing a data source (checks, remote field check, fields, filter, value mapping, change propagation). */
class SourceFormPluginTest {
    /**
     * Ids of the business-entity source and the metric-library source stored in sources.json.
     * Other tests use them too.
     */
    static final long BIZ = 4000001001L;
    static final long TRD = 4000002101L;
    /**
     * A format string whose %s takes REGION or an empty string, so one model can have or lack the
     * region dimension.
     */
    static final String MODEL = "{\"type\": \"single\", \"metrics\": [{\"id\": \"m_sales\", \"code\": \"sales\", \"name\": \"销售额\","
            + " \"dimensions\": [%s{\"id\": \"d2\", \"code\": \"customer\", \"name\": \"客户\", \"type\": \"bd\", \"formId\": \"bd_customer\"},"
            + " {\"id\": \"d3\", \"code\": \"month\", \"name\": \"月份\", \"type\": \"date\"}]}]}";
    /**
     * The trailing comma and space let it sit before the next dimension in MODEL.
     */
    static final String REGION = "{\"id\": \"d1\", \"code\": \"region\", \"name\": \"区域\", \"type\": \"TEXT\"}, ";

    @BeforeEach
    void setUp() {
        Host.reset();
        Db.loadFile(Path.of("src/test/resources/rows/sources.json"));
        SampleMetricPlugin.defineModel("M1", JSON.parseObject(String.format(MODEL, REGION)));
        refreshConfig();
    }

    @AfterEach
    void refreshConfig() {
        ChatBiConfig.refreshConfigValueCache("biz_datasource_comparisonChange");
        ChatBiConfig.refreshConfigValueCache("biz_datasource_file_max");
    }

    static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cbi_datasource");
    }

    @Test
    void theGuidesSourceIsCompletedAndSaved() {
        // These are the guide's hand-off values. The name with spaces is saved as 客户简称, with the
        // spaces taken out.
        FormView source = Host.open("cbi_datasource", Map.of("openDataSource_openFrom", "guide", "sourcetype", "4",
                "dataSetCreate_dataSource", Map.of("number", "ds20250101003", "bizcode", "bd_customer", "tablename", "bd_customer", "name", " 客户 简称 "),
                "dataSetCreate_dsMetaData", List.of(Map.of("fieldcode", "simplename", "fieldname", "简称", "fieldtype", "TEXT",
                        "indextype", "DIMENSION", "code", "simplename"))));
        Host.itemClick(source, "tbmain", "bar_save");
        // The guide's field has no display name, so the first save is refused.
        assertEquals("【字段名称】不能为空", lastMessage(source));
        Host.setValue(source, "displayname", "简称", 0);
        Host.itemClick(source, "tbmain", "bar_save");
        DynamicObject saved = stored((Long) source.getModel().getValue("id"));
        assertEquals("客户简称", saved.getString("name"));
        assertEquals("4", saved.getString("sourcetype"));
        assertEquals("简称", saved.getDynamicObjectCollection("fieldmeta").get(0).getString("displayname"));
    }

    @Test
    void saveChecksTheFields() {
        FormView source = Host.openBill("cbi_datasource", BIZ);
        // Each case is a field, a bad value and the expected message. The value goes into the
        // header name or row 1, and it is restored after the save so only one fault is present at
        // a time.
        String[][] cases = {
            {"name", "", "数据源名称不能为空。"},
            {"name", "客户名录", "【数据源名称】不能与已有的数据源名称重复"},
            {"indextype", "METRIC", "【维度/度量】字段至少设置一个维度字段"},
            {"displayname", "信用额度", "字段名称不可重复，序号1、2"},
            {"displayname", "客户(名称)", "字段名称不能携带干扰查数的字符【( )】，以下字段名称不符合要求，请重新修改：\r\n【客户(名称)】"},
            {"code", "cust-name", "字段编码不能携带干扰查数的字符【-】，以下字段编码不符合要求，请重新修改：\r\n【cust-name】"},
            {"fieldtype", "BASE_DATA", "数据类型为基础资料时，基础资料属性不允许为空，请选择基础资料属性。"},
        };
        // The base-data form is set first, so the BASE_DATA case fails only on the missing
        // property.
        Host.setValue(source, "bdformid", "bd_customer", 1);
        for (String[] c : cases) {
            Object before = "name".equals(c[0]) ? source.getModel().getValue("name") : source.getModel().getValue(c[0], 1);
            if ("name".equals(c[0])) {
                Host.setValue(source, "name", c[1]);
            } else {
                Host.setValue(source, c[0], c[1], 1);
            }
            Host.itemClick(source, "tbmain", "bar_save");
            assertEquals(c[2], lastMessage(source));
            if ("name".equals(c[0])) {
                Host.setValue(source, "name", before);
            } else {
                Host.setValue(source, c[0], before, 1);
            }
        }
        // Setting row 0 to DATE and toggling it to METRIC is refused at once, and the save refuses
        // it again.
        Host.setValue(source, "fieldtype", "DATE", 0);
        Host.setValue(source, "indextype", "DIMENSION", 0);
        Host.setValue(source, "indextype", "METRIC", 0);
        assertEquals("仅文本和数值可作为度量，日期不可被作为度量。", lastMessage(source));
        Host.itemClick(source, "tbmain", "bar_save");
        assertEquals("仅文本和数值可作为度量，日期不可被作为度量。", lastMessage(source));
        // The refused saves left the stored row 0 type as NUM.
        assertEquals("NUM", stored(BIZ).getDynamicObjectCollection("fieldmeta").get(0).getString("fieldtype"));
    }

    @Test
    void aMetricLibrarySourceChecksItsFieldsAgainstTheLibrary() {
        FormView source = Host.openBill("cbi_datasource", TRD);
        Host.itemClick(source, "tbmain", "bar_save");
        // A save that went through puts the form in VIEW status, and the library content still
        // contains m_sales.
        assertEquals("VIEW", source.getStatus().name());
        assertTrue(BusinessDataServiceHelper.loadSingle(4000002001L, "cbi_trd_metric").getString("metriccontent").contains("m_sales"));

        SampleMetricPlugin.defineModel("M1", JSON.parseObject(String.format(MODEL, "")));
        Host.itemClick(source, "tbmain", "bar_save");
        // The model without region makes that stored field invalid, so the save names it.
        assertEquals("【区域】字段已失效，请删除并重新配置", lastMessage(source));
        SampleMetricPlugin.defineModel("M1", JSON.parseObject("{\"type\": \"single\", \"metrics\": []}"));
        Host.itemClick(source, "tbmain", "bar_save");
        assertEquals("指标不存在或已被下架，请检查指标状态。", lastMessage(source));
    }

    @Test
    void fieldsOfTheEntityUpToTheLimit() {
        // The field limit is lowered to 3 for this test.
        Db.load("{\"chatbi_config\": [{\"id\": 4000003002, \"code\": \"biz_datasource_file_max\", \"value\": \"3\"}]}");
        FormView source = Host.openBill("cbi_datasource", BIZ);
        Host.itemClick(source, "advcontoolbarap1", "bar_addnewfield");
        FormView fields = Host.lastOpened();
        Host.rowClick(fields, "entfieldentry", 2);
        Host.click(fields, "btnok");
        // The picked field is added as the third row, with its code and field code both
        // simplename, a TEXT type and a DIMENSION role.
        DynamicObject added = source.getModel().getEntryRowEntity("fieldmeta", 2);
        assertEquals("simplename|简称|TEXT|DIMENSION|simplename", String.join("|", added.getString("fieldcode"), added.getString("displayname"),
                added.getString("fieldtype"), added.getString("indextype"), added.getString("code")));
        Host.itemClick(source, "advcontoolbarap1", "bar_addnewfield");
        // Three fields have reached the limit, so the dialog does not open again.
        assertEquals("已选字段已达到3个，不允许再新增字段。", lastMessage(source));
        Host.operate(source, "copyentry");
        assertEquals("该数据源不支持复制字段。", lastMessage(source));
    }

    @Test
    void metricLibraryRowsCopiedGivenPropertiesAndDated() {
        FormView source = Host.openBill("cbi_datasource", TRD);
        // Row 1 is region, which is not base data, so the copy is refused.
        Host.selectRows(source, "fieldmeta", List.<Object>of(1));
        Host.operate(source, "copyentry");
        assertEquals("只支持基础资料类型进行复制操作。", lastMessage(source));
        Host.selectRows(source, "fieldmeta", List.<Object>of(2));
        // Copying customer appends row 3 without a display name, so the next save is refused.
        Host.operate(source, "copyentry");
        Host.itemClick(source, "tbmain", "bar_save");
        assertEquals("【字段名称】不能为空", lastMessage(source));
        Host.selectRows(source, "fieldmeta", List.<Object>of(3));
        // The property picker works on the selected row 3, and its row 0 gives the number
        // property.
        Host.click(source, "bdfield");
        FormView properties = Host.lastOpened();
        Host.rowClick(properties, "entfieldentry", 0);
        Host.click(properties, "btnok");
        Host.setValue(source, "displayname", "客户编码", 3);
        Host.setValue(source, "code", "customer_number", 3);
        Host.selectRows(source, "fieldmeta", List.<Object>of(2));
        Host.click(source, "bdfield");
        properties = Host.lastOpened();
        // Picking simplename on the original customer row appends row 4, with the generated code
        // customer_bd_customer_simplename.
        Host.rowClick(properties, "entfieldentry", 2);
        Host.click(properties, "btnok");
        Host.setValue(source, "displayname", "客户简称", 4);
        Host.itemClick(source, "advcontoolbarap1", "bar_adddatefield");
        // The second date-field click is refused because only one system date field is allowed.
        Host.itemClick(source, "advcontoolbarap1", "bar_adddatefield");
        assertEquals("只能添加一个系统时间字段。", lastMessage(source));
        Host.selectRows(source, "fieldmeta", List.<Object>of(0));
        // The library's metric row cannot be deleted.
        Host.operate(source, "deleteentry");
        assertEquals("当前指标【销售额】来源SAAS指标库，不允许删除。", lastMessage(source));
        Host.itemClick(source, "tbmain", "bar_save");

        StringBuilder rows = new StringBuilder();
        for (DynamicObject r : stored(TRD).getDynamicObjectCollection("fieldmeta")) {
            rows.append(r.getString("code")).append('=').append(r.getString("bdfieldcode")).append(';');
        }
        // The rows in save order, each with its base-data property or nothing, ending with the
        // added date column.
        assertEquals("sales=;region=;customer=name;customer_number=number;customer_bd_customer_simplename=simplename;datecolumn=;",
                rows.toString());
    }

    @Test
    void copyingWithoutARowAsksForOne() {
        FormView source = Host.openBill("cbi_datasource", TRD);
        Host.operate(source, "copyentry");
        // With no row selected, copy asks for one and leaves the three rows as they are.
        assertEquals("请先选择一条需要复制的字段。", lastMessage(source));
        assertEquals(3, source.getModel().getEntryRowCount("fieldmeta"));
    }

    @Test
    void theDataFilterIsSavedAndTheValueMappingOpens() {
        FormView source = Host.openBill("cbi_datasource", BIZ);
        Host.itemClick(source, "tbmain", "bar_datafiltercondition");
        FormView filter = Host.lastOpened();
        ((FilterGrid) filter.getControl("filtergridap")).SetValue(SerializationUtils.fromJsonString(
                "{\"filterRow\": [{\"fieldName\": \"creditlimit\", \"compareType\": \"21\", \"value\": [{\"value\": \"90\"}]}]}", FilterCondition.class));
        Host.click(filter, "btnok");
        Host.itemClick(source, "tbmain", "bar_save");
        assertTrue(stored(BIZ).getString("data_filter").contains("\"fieldName\":\"creditlimit\""));

        Host.itemClick(source, "tbmain", "bar_valuemappingcf");
        FormView mapping = Host.lastOpened();
        assertEquals("cbi_dsvalue_mapping", mapping.getFormId());
        // The mapping form opens bound to this source.
        assertEquals(BIZ, ((DynamicObject) mapping.getModel().getValue("datasourceid")).getPkValue());
    }

    @Test
    void changedFieldsReachTheDataModelAndTheValueMapping() {
        // One mapping row uses the name dimension and one uses gone, which the source does not
        // have.
        Db.load("{\"cbi_dsvalue_mapping\": [{\"id\": 4000005001, \"datasourceid\": " + BIZ + ", \"entryentity\": ["
                + "{\"dimensionfieldcode\": \"name\", \"dimensioncode\": \"name\", \"originalvalue\": \"华为\", \"mappingvalue\": \"华为集团\"},"
                + "{\"dimensionfieldcode\": \"gone\", \"dimensioncode\": \"gone\", \"originalvalue\": \"x\", \"mappingvalue\": \"y\"}]}]}");
        FormView source = Host.openBill("cbi_datasource", BIZ);
        // Row 1's code changes from name to customer.
        Host.setValue(source, "code", "customer", 1);
        Host.itemClick(source, "tbmain", "bar_save");
        // the mapping keeps the source's dimensions under their current codes
        DynamicObjectCollection mapped = BusinessDataServiceHelper.loadSingle(4000005001L, "cbi_dsvalue_mapping").getDynamicObjectCollection("entryentity");
        // The save drops the gone row and moves the name row to the new code.
        assertEquals(1, mapped.size());
        assertEquals("customer", mapped.get(0).getString("dimensioncode"));

        // with the comparison on, a renamed metric field renames the model's metric
        Db.load("{\"chatbi_config\": [{\"id\": 4000003001, \"code\": \"biz_datasource_comparisonChange\", \"value\": \"true\"}]}");
        refreshConfig();
        Host.operate(source, "modify");
        Host.setValue(source, "displayname", "授信额度", 0);
        // An edit alone does not touch the model. Only the save carries the new name to the
        // metric.
        assertEquals("信用额度", metricName());
        Host.itemClick(source, "tbmain", "bar_save");
        assertEquals("授信额度", metricName());
        // The save that renames the metric raised no error.
        assertNull(source.getMessages().stream().filter(m -> "error".equals(m.kind)).findFirst().orElse(null));
    }

    /**
     * Reads the metric name from the first row of entryentity1 in data-model config 4000004201.
     */
    private static String metricName() {
        return BusinessDataServiceHelper.loadSingle(4000004201L, "cbi_datamodel_semcnf").getDynamicObjectCollection("entryentity1").get(0)
                .getString("indicator_name");
    }
}
