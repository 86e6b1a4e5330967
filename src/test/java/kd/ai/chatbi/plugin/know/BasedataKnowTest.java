/*
 * Tests base-data knowledge records against the know.json rows and an EmbeddingStore. The store's
 * chatbi_keyword points of type basedata hold the recalled keywords, and one store is opened
 * before and closed after each test. configure() builds a new record through the entity list and
 * field picker, leaving the name field added but not yet enabled. Enable, disable, sync and
 * delete, on the bill or the list, add or remove keyword points. The tests read those points back
 * as sorted "number:text" strings.
 */
package kd.ai.chatbi.plugin.know;

import static kd.ai.chatbi.TestKit.shown;
import static kd.ai.chatbi.TestKit.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Base-data knowledge, its keywords in the recall store, its list and its value picker. */
class BasedataKnowTest {
    /**
     * Two saved records, both with enable "0": bd_customer has name enabled and simplename
     * disabled, and bd_material has only name. Because both start disabled, a sync before enable
     * adds no keywords.
     */
    private static final String KNOW = "{\"cbi_basedata_know\": [{\"id\": 4000000601, \"number\": \"bd_customer\", \"name\": \"客户\","
            + " \"status\": \"B\", \"enable\": \"0\", \"fieldmeta\": [{\"fieldcode\": \"name\", \"fieldtype\": \"TEXT\", \"fieldstatus\": \"true\"},"
            + " {\"fieldcode\": \"simplename\", \"fieldtype\": \"TEXT\", \"fieldstatus\": \"false\"}]},"
            + " {\"id\": 4000000602, \"number\": \"bd_material\", \"name\": \"物料\", \"status\": \"B\", \"enable\": \"0\","
            + " \"fieldmeta\": [{\"fieldcode\": \"name\", \"fieldtype\": \"TEXT\", \"fieldstatus\": \"true\"}]}]}";
    private EmbeddingStore store;

    @BeforeEach
    void setUp() {
        Host.reset();
        Db.loadFile(Path.of("src/test/resources/rows/know.json"));
        store = new EmbeddingStore();
    }

    @AfterEach
    void tearDown() {
        store.close();
    }

    private List<String> keywords() {
        // Points are filtered by payload type basedata and mapped to "number:text". They are then
        // sorted so the asserts do not depend on store order.
        return store.server.points("chatbi_keyword", Map.of("type", "basedata")).stream()
                .map(p -> p.getJSONObject("payload").getString("number") + ":" + p.getJSONObject("payload").getString("text"))
                .sorted().collect(Collectors.toList());
    }

    /** A new record: entity from the entity list, its name field added and enabled, a value alias picked. */
    private static FormView configure() {
        FormView know = Host.open("cbi_basedata_know", null);
        Host.click(know, "basedata");
        FormView entities = Host.lastOpened();
        // Returning entity row 4000000401 fills number, app and cloud, as the first test asserts.
        Host.selectRows(entities, "billlistap", List.<Object>of(4000000401L));
        Host.operate(entities, "returndata");
        Host.itemClick(know, "advcontoolbarap", "bar_addnewfield");
        FormView fields = Host.lastOpened();
        // Row 1 of the field entry is the text field that is saved with fieldcode name.
        Host.rowClick(fields, "entfieldentry", 1);
        Host.click(fields, "btnok");
        return know;
    }

    @Test
    void configuresTheEntityFieldsValueAndFilterAndSaves() {
        FormView know = configure();
        assertEquals("bd_customer", know.getModel().getValue("number"));
        assertEquals("4000000201", ((DynamicObject) know.getModel().getValue("appid")).getPkValue());
        assertEquals("4000000101", ((DynamicObject) know.getModel().getValue("cloudid")).getPkValue());
        Host.operate(know, "save");
        // The added field is still disabled, so the first save is refused.
        assertTrue(shown(know, "至少启用一个字段"), know.getMessages().toString());

        Host.setValue(know, "fieldstatus", "true", 0);
        Host.itemClick(know, "advcontoolbarap", "addfieldvalue");
        // The alias field has to be set before the value picker can open; the second test shows
        // the refusal otherwise.
        Host.setValue(know, "aliasfieldname", "name", 0);
        Host.click(know, "fieldvalue");
        FormView values = Host.lastOpened();
        // Value row 1 becomes the saved fieldvalue asserted below.
        Host.selectRows(values, "entryentity", List.<Object>of(1));
        Host.click(values, "btnok");
        Host.operate(know, "datafiltercondition");
        FormView filter = Host.lastOpened();
        ((FilterGrid) filter.getControl("filtergridap")).SetValue(SerializationUtils.fromJsonString(
                "{\"filterRow\": [{\"fieldName\": \"simplename\", \"compareType\": \"67\", \"value\": [{\"value\": \"HW\"}]}]}", FilterCondition.class));
        Host.click(filter, "btnok");
        Host.operate(know, "save");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(know.getModel().getDataEntity().getPkValue(), "cbi_basedata_know");
        assertEquals("B", saved.getString("status"));
        assertEquals("name", saved.getDynamicObjectCollection("fieldmeta").get(0).getString("fieldcode"));
        assertEquals("腾讯", saved.getDynamicObjectCollection("fieldvalueentity").get(0).getString("fieldvalue"));
        assertTrue(saved.getString("data_filter").contains("\"fieldName\":\"simplename\""), saved.getString("data_filter"));

        // A second record for the same entity is refused on save as already existing.
        FormView second = configure();
        Host.setValue(second, "fieldstatus", "true", 0);
        Host.operate(second, "save");
        assertTrue(shown(second, "基础资料已存在"), second.getMessages().toString());
    }

    @Test
    void refusesWhatItCannotUse() {
        FormView know = Host.open("cbi_basedata_know", null);
        Host.itemClick(know, "advcontoolbarap", "bar_addnewfield");
        Host.operate(know, "datafiltercondition");
        Host.itemClick(know, "advcontoolbarap", "addfieldvalue");
        Host.click(know, "fieldvalue");
        // Without an entity, adding a field and opening the filter each refuse; without an alias,
        // the value picker refuses. Each refusal adds its own message.
        assertEquals(List.of("请选择基础资料", "请选择基础资料", "请先选择字段名称"), texts(know));
        Host.operate(know, "save");
        assertTrue(shown(know, "请选择至少添加一个字段"), know.getMessages().toString());

        know = configure();
        Host.itemClick(know, "advcontoolbarap", "bar_addnewfield");
        FormView fields = Host.lastOpened();
        // Row 3 is not a text field, so it is refused and the entry keeps one row.
        Host.rowClick(fields, "entfieldentry", 3);
        Host.click(fields, "btnok");
        assertTrue(shown(know, "只能选择文本类型的字段"), know.getMessages().toString());
        assertEquals(1, know.getModel().getEntryRowCount("fieldmeta"));
    }

    @Test
    void enableDisableAndSyncTheKeywords() {
        Db.load(KNOW);
        FormView know = Host.openBill("cbi_basedata_know", 4000000601L);
        Host.operate(know, "syncdata");
        assertEquals(List.of(), keywords());
        Host.operate(know, "enable");
        assertEquals(List.of("bd_customer:华为", "bd_customer:腾讯"), keywords());
        // A customer inserted after enabling gets a keyword only once syncdata runs.
        Db.exec("insert into t_bd_customer (fid, fnumber, fname) values (4000000504, 'C004', '阿里')");
        Host.operate(know, "syncdata");
        assertTrue(shown(know, "同步数据成功"));
        assertEquals(List.of("bd_customer:华为", "bd_customer:腾讯", "bd_customer:阿里"), keywords());
        // Disabling removes every keyword of this record from the store.
        Host.operate(know, "disable");
        assertEquals(List.of(), keywords());
    }

    @Test
    void theListEnablesDisablesAndDeletesInBulk() {
        Db.load(KNOW);
        FormView list = Host.open("cbi_basedata_know_list", null);
        Host.selectRows(list, "billlistap", List.<Object>of(4000000601L, 4000000602L));
        Host.operate(list, "enable");
        // Bulk enable over both rows adds the material's keyword alongside the customer's two.
        assertEquals(List.of("bd_customer:华为", "bd_customer:腾讯", "bd_material:钢材"), keywords());
        Host.selectRows(list, "billlistap", List.<Object>of(4000000602L));
        Host.operate(list, "disable");
        assertEquals(List.of("bd_customer:华为", "bd_customer:腾讯"), keywords());
        Host.selectRows(list, "billlistap", List.<Object>of(4000000601L));
        // Deleting an enabled record also removes its keywords.
        Host.operate(list, "delete");
        assertEquals(List.of(), keywords());
    }

    @Test
    void picksDistinctValuesOfAField() {
        FormView picker = Host.open("cbi_basedata_fv_f7", Map.of("formId", "bd_customer", "fieldCode", "simplename", "selected", "TX"));
        // The picker lists distinct values of the given field: one for simplename and two for
        // name.
        assertEquals(1, picker.getModel().getEntryRowCount("entryentity"));
        picker = Host.open("cbi_basedata_fv_f7", Map.of("formId", "bd_customer", "fieldCode", "name", "selected", "腾讯"));
        assertEquals(2, picker.getModel().getEntryRowCount("entryentity"));
        Host.click(picker, "btnok");
        assertEquals(List.of(Map.of("fieldValue", "腾讯")), picker.getReturnData());

        // Without formId the picker shows a message and closes.
        FormView refused = Host.open("cbi_basedata_fv_f7", Map.of("fieldCode", "name"));
        assertTrue(shown(refused, "实体标识不能为空") && refused.isClosed());
    }
}
