/*
 * Tests the data set bill in edit mode together with the dialogs it opens: add field from an
 * entity or from a customer PostgreSQL table, the data filter, bulk edit and bulk rename. Every
 * test reloads the rows of examples/dataset-config/rows.json, where 701 is a file data set, 702 an
 * entity data set and 703 a customer-database data set. The edit helper opens a bill and switches
 * it to modify, and column joins one field of every fieldmeta row with commas, so whole-grid
 * states can be compared as one string. Tests that touch the vector store start a local
 * VectorServer and point ai.vdb.default at it for as long as it runs.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.customerDb;
import static kd.ai.chatbi.TestKit.customerSql;
import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.vector.VectorServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The data set bill, with its dialogs add field (entity, customer PostgreSQL), data filter, bulk edit, bulk rename. */
class DataSetFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Db.loadFile(Path.of("examples/dataset-config/rows.json"));
    }

    /**
     * Opening the bill alone leaves it read-only; the modify operation must run before any value
     * can be set.
     */
    private static FormView edit(long id) {
        FormView v = Host.openBill("gai_cbi_dataset", id);
        Host.operate(v, "modify");
        return v;
    }

    /**
     * Null values become the text "null", which is why some callers strip it.
     */
    private static String column(FormView v, String field) {
        return v.getModel().getEntryEntity("fieldmeta").stream().map(r -> r.getString(field)).collect(Collectors.joining(","));
    }

    @Test
    void saveRenamesAndDropsFieldsInTheThemeAndTheVectorStore() {
        // try-with-resources closes the server, and the finally block clears the property so later
        // tests don't reach a stopped server.
        try (VectorServer server = new VectorServer("k").start()) {
            System.setProperty("ai.vdb.default", server.url());
            // Seeds one knowledge point tied to data set 701 and field f1; the save should remove
            // it once f1 is deleted.
            server.seed("chatbi_knowledge", "p1", "华东", Map.of("sign", "701", "type", "dimension", "fieldCode", "f1"));
            FormView v = edit(701);
            Host.setValue(v, "displayname", "销售金额", 1);
            Host.rowClick(v, "fieldmeta", 0);
            Host.operate(v, "deleteentry");
            // The row count is still 4 at this point because the delete only takes effect after
            // the confirmation that follows.
            assertEquals(4, v.getModel().getEntryRowCount("fieldmeta"));
            Host.confirm(v, true);
            Host.itemClick(v, "tbmain", "bar_save");

            // With f1 gone, no point signed 701 is left in the store.
            assertEquals(List.of(), server.points("chatbi_knowledge", Map.of("sign", "701")));
        } finally {
            System.clearProperty("ai.vdb.default");
        }
        // Vector record 901 keeps only f4 after the save, so the entry for the deleted f1 is
        // removed from it.
        assertEquals("{\"f4\":\"城市\"}", Db.rows("select ffields from t_gai_cbi_dataset_vector where fid = 901").get(0).get("ffields"));
        DynamicObject theme = BusinessDataServiceHelper.loadSingle(801L, "gai_cbi_theme_singledata");
        // The theme that uses 701 loses f1 and picks up the new display name of f2.
        assertEquals("f2:销售金额,f3:数量,f4:城市", theme.getDynamicObjectCollection("field_entryentity").stream()
                .map(r -> r.getString("field_number") + ":" + r.getString("field_originname")).collect(Collectors.joining(",")));
    }

    @Test
    void saveChecksFieldsFirst() {
        FormView v = edit(701);
        // Row index 2 is a numeric field, and clearing its display format must block the save.
        Host.setValue(v, "displayformat", "", 2);
        Host.itemClick(v, "tbmain", "bar_save");
        // Rows are reported 1-based, so index 2 shows as 第【3】行.
        assertEquals("以下显示格式不符合要求，该数据类型的显示格式不可为空，请重新修改：\r\n第【3】行", lastMessage(v));
        Host.setValue(v, "displayformat", "123456789.00", 2);
        // This duplicates the name of row index 1, so the next save reports serial numbers 2 and
        // 3. The format check passes now, which shows it runs before the name check.
        Host.setValue(v, "displayname", "金额", 2);
        Host.itemClick(v, "tbmain", "bar_save");
        assertEquals("字段名称不可重复，序号2、3", lastMessage(v));
    }

    @Test
    void addFieldTakesTheNewFieldsOfTheEntityWithTypeDefaults() {
        FormView v = edit(702);
        Host.itemClick(v, "tbmain", "bar_addnewfield");
        FormView dialog = Host.lastOpened();
        // The dialog lists the fields of the entity behind 702; only the first four are pinned
        // here.
        List<String> fields = dialog.getModel().getEntryEntity("entfieldentry").stream().map(r -> r.getString("field_number")).collect(Collectors.toList());
        assertEquals(List.of("number", "name", "phone", "email"), fields.subList(0, 4));
        // Row 3 is email, the one entity field that the data set does not hold yet.
        Host.rowClick(dialog, "entfieldentry", 3);
        Host.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        assertEquals("number,name,phone,email", column(v, "fieldcode"));
        DynamicObject added = v.getModel().getEntryEntity("fieldmeta").get(3);
        // A newly added field gets the defaults enable, TEXT, DIMENSION, 无 and none.
        assertEquals("enable TEXT DIMENSION 无 none", String.join(" ", added.getString("field_status"), added.getString("fieldtype"),
                added.getString("indextype"), added.getString("defaultvalue"), added.getString("defaultvaluemethod")));

        // Without ent_number the dialog cannot find its entity and only shows the error.
        FormView noEntity = Host.open("gai_cbi_add_field", Map.of());
        assertEquals("无法获取业务实体标识，加载内容失败", lastMessage(noEntity));
    }

    @Test
    void addColumnTakesTheNewColumnsOfTheCustomerTable() throws Exception {
        // Builds the customer table in the test PostgreSQL instance, then points db config 711 at
        // that instance's port so data set 703 reads from it.
        customerSql("drop table if exists t_i16_orders", "create table t_i16_orders (amount numeric(10,2), region varchar(20))");
        Db.exec("update t_cbi_dbconfig set fport = ? where fid = 711", customerDb().getPort());
        FormView v = edit(703);
        // Data set 703 starts with an enabled field and a disabled one.
        assertEquals("enable,disable", column(v, "field_status"));
        Host.itemClick(v, "tbmain", "bar_addnewfield");
        FormView dialog = Host.lastOpened();
        // One field_isexist flag per column of the customer table, in dialog row order.
        assertEquals("0,1", dialog.getModel().getEntryEntity("entfieldentry").stream().map(r -> r.getString("field_isexist")).collect(Collectors.joining(",")));
        Host.rowClick(dialog, "entfieldentry", 1);
        Host.click(dialog, "btnok");
        // The added column region is appended after the existing fields; gone stays even though
        // the table has no such column.
        assertEquals("amount,gone,region", column(v, "fieldcode"));
        assertEquals("TEXT DIMENSION", v.getModel().getValue("fieldtype", 2) + " " + v.getModel().getValue("indextype", 2));

        // A dbKey given without a table leaves the dialog with nothing to load.
        FormView noTable = Host.open("chatbi_add_field_db", Map.of("dbKey", "cbi_ext_pgs_orders"));
        assertEquals("无法获取数据库表信息，加载内容失败", lastMessage(noTable));
    }

    @Test
    void untickedColumnsLoseTheirCardsAndTheCount() throws Exception {
        customerSql("drop table if exists t_i16_orders", "create table t_i16_orders (region varchar(20), amount numeric(10,2), city varchar(20), qty int)");
        Db.exec("update t_cbi_dbconfig set fport = ? where fid = 711", customerDb().getPort());
        FormView v = edit(703);
        Host.itemClick(v, "tbmain", "bar_addnewfield");
        FormView dialog = Host.lastOpened();
        // Ticks all four columns and then narrows the selection to the first two, so the cards of
        // the columns dropped from the selection must disappear.
        Host.selectRows(dialog, "entfieldentry", List.of(0, 1, 2, 3));
        Host.selectRows(dialog, "entfieldentry", List.of(0, 1));
        assertEquals("amount,region", dialog.getModel().getEntryEntity("field_card_entry").stream()
                .map(r -> r.getString("selected_field_number")).collect(Collectors.joining(",")));
        // The label counts the ticked columns against a limit of 1000.
        assertEquals("已选（2/1000）", ((Label) dialog.getControl("selected_number_label")).getText());
    }

    @Test
    void deletingTheCardOfAnExistingFieldKeepsTheOtherTickedRows() {
        // The fieldmeta parameter marks phone as already held, so row 2 (phone) is an existing
        // field.
        FormView dialog = Host.open("gai_cbi_add_field", Map.of("ent_number", "bos_user", "fieldmeta", List.of(Map.of("fieldcode", "phone", "fieldname", "电话"))));
        Host.selectRows(dialog, "entfieldentry", List.of(0, 2));
        dialog.getModel().setEntryCurrentRowIndex("field_card_entry", 0);
        Host.operate(dialog, "deletecardentry");
        // Deleting the card unticks only its own row, and row 0 stays ticked.
        assertEquals("[0]", Arrays.toString(((EntryGrid) dialog.getControl("entfieldentry")).getSelectRows()));
    }

    @Test
    void aSaveHeldForTheFileImportKeepsTheVectors() {
        try (VectorServer server = new VectorServer("k").start()) {
            System.setProperty("ai.vdb.default", server.url());
            server.seed("chatbi_knowledge", "p1", "华东", Map.of("sign", "701", "type", "dimension", "fieldCode", "f1"));
            FormView v = edit(701);
            Host.rowClick(v, "fieldmeta", 0);
            Host.operate(v, "deleteentry");
            Host.confirm(v, true);
            // Changing a field type of a file data set means the file has to be imported again, so
            // the save hands off to the progress form.
            Host.setValue(v, "fieldtype", "TEXT", 0);
            Host.itemClick(v, "tbmain", "bar_save");
            assertEquals("gai_cbi_dataset_progress", Host.lastOpened().getFormId());
            // The vector point of the deleted f1 survives while the save waits on the import.
            assertEquals(1, server.points("chatbi_knowledge", Map.of("sign", "701")).size());
        } finally {
            System.clearProperty("ai.vdb.default");
        }
        // f1 also stays in vector record 901, unlike in the plain save above.
        assertEquals("{\"f1\":\"地区\",\"f4\":\"城市\"}", Db.rows("select ffields from t_gai_cbi_dataset_vector where fid = 901").get(0).get("ffields"));
    }

    @Test
    void aFileDataSetTakesNoNewFields() {
        FormView v = edit(701);
        Host.itemClick(v, "tbmain", "bar_addnewfield");
        // A file data set refuses new fields with this message, and no dialog opens, so the last
        // opened view is still the bill.
        assertEquals("已选字段已达到0个，不允许再新增字段", lastMessage(v));
        assertEquals(v, Host.lastOpened());
    }

    @Test
    void bulkEditSetsTheFormatOfTheTickedRows() {
        FormView v = edit(701);
        Host.selectRows(v, "fieldmeta", List.of(1, 2));
        Host.operate(v, "bulkedit");
        FormView dialog = Host.lastOpened();
        // Rows 1 and 2 are numeric metrics, and the dialog opens with their type, category and two
        // digits.
        assertEquals("NUM METRIC 2", dialog.getModel().getValue("datatype") + " " + dialog.getModel().getValue("dimension")
                + " " + dialog.getModel().getValue("digit"));
        Host.setValue(dialog, "fields", "C");
        Host.setValue(dialog, "digit", 1);
        Host.setValue(dialog, "thousandseparator", true);
        Host.operate(dialog, "donothing");
        // Rows 0 and 3 have no format, so after stripping "null" the string is "" + "," +
        // "123,456,789.0" + "," + "123,456,789.0" + "," + "", which gives
        // ",123,456,789.0,123,456,789.0,".
        assertEquals(",123,456,789.0,123,456,789.0,", column(v, "displayformat").replace("null", ""));
        // The pattern form records one digit and the thousands separator as {0}#,##0.0.
        assertEquals(",{0}#,##0.0,{0}#,##0.0,", column(v, "displayformatstr").replace("null", ""));
    }

    @Test
    void bulkEditOpensOnTextRowsWithoutAFormat() {
        FormView v = edit(701);
        // After this change, rows 2 and 3 are both text rows without any display format.
        Host.setValue(v, "fieldtype", "TEXT", 2);
        Host.selectRows(v, "fieldmeta", List.of(2, 3));
        Host.operate(v, "bulkedit");
        assertEquals("gai_cbi_dataset_bulkedit", Host.lastOpened().getFormId());
    }

    @Test
    void aTypeChangeAfterABulkFormatEditTouchesOnlyItsRow() {
        FormView v = edit(701);
        Host.selectRows(v, "fieldmeta", List.of(1, 2));
        Host.operate(v, "bulkedit");
        FormView dialog = Host.lastOpened();
        Host.setValue(dialog, "fields", "C");
        Host.setValue(dialog, "digit", 1);
        Host.operate(dialog, "donothing");
        Host.setValue(v, "fieldtype", "TEXT", 1);
        // Changing the type of row 1 resets only that row; row 2 keeps NUM and the format from the
        // bulk edit.
        assertEquals("NUM 123456789.0", v.getModel().getValue("fieldtype", 2) + " " + v.getModel().getValue("displayformat", 2));
    }

    @Test
    void bulkEditNeedsTickedRowsOfOneTypeAndACategory() {
        FormView v = edit(701);
        // With no ticked rows, bulk edit stops at this message.
        Host.operate(v, "bulkedit");
        assertEquals("请选择要执行的数据", lastMessage(v));
        Host.selectRows(v, "fieldmeta", List.of(0, 1));
        // Rows 0 and 1 differ in data type, so they are refused.
        Host.operate(v, "bulkedit");
        assertEquals("请选择数据类型相同的行数据进行批量编辑", lastMessage(v));

        // Rows 1 and 2 now share the NUM type but differ in category.
        Host.setValue(v, "indextype", "DIMENSION", 2);
        Host.selectRows(v, "fieldmeta", List.of(1, 2));
        Host.operate(v, "bulkedit");
        FormView dialog = Host.lastOpened();
        Host.setValue(dialog, "fields", "B");
        Host.operate(dialog, "donothing");
        // Choice B leaves the category empty, and it has to be filled before the edit applies.
        assertEquals("请按要求填写“维度/指标”。", lastMessage(dialog));
        Host.setValue(dialog, "dimension", "DIMENSION");
        Host.operate(dialog, "donothing");
        // Rows 0 and 3 were already dimensions, so every row now reads DIMENSION.
        assertEquals("DIMENSION,DIMENSION,DIMENSION,DIMENSION", column(v, "indextype"));
    }

    @Test
    void bulkRenameReplacesTextInTheTickedNames() {
        FormView v = edit(701);
        Host.operate(v, "bulkreplace");
        FormView dialog = Host.lastOpened();
        // With nothing ticked, all four field names are offered.
        assertEquals(4, dialog.getModel().getEntryRowCount("findresult"));
        Host.setValue(dialog, "search", "金");
        Host.setValue(dialog, "replace", "销售-金");
        // The hyphen is rejected in the same way as in the illegal-character dialog.
        assertEquals("替换值仅支持大小写英文字母、汉字、数字、下划线和小数点，请重新修改。", lastMessage(dialog));
        Host.setValue(dialog, "replace", "销售金");
        // After searching for 金, row 0 of the results is the name 金额.
        Host.selectRows(dialog, "findresult", List.of(0));
        Host.operate(dialog, "returndata");
        assertTrue(dialog.isClosed());
        // Only the ticked name changes, and the dialog closes once it returns its data.
        assertEquals("地区,销售金额,数量,城市", column(v, "displayname"));
    }

    @Test
    void dataFilterIsWrittenToTheDataSet() {
        FormView v = edit(702);
        Host.itemClick(v, "tbmain", "bar_datafiltercondition");
        FormView dialog = Host.lastOpened();
        FilterGrid grid = dialog.getControl("filtergridap");
        // A condition on a field that the data set does not have makes OK throw instead of writing
        // anything.
        grid.SetValue(SerializationUtils.fromJsonString("{\"filterRow\": [{\"fieldName\": \"nosuch\", \"compareType\": \"67\"}]}", FilterCondition.class));
        assertThrows(KDBizException.class, () -> Host.click(dialog, "btnok"));
        String condition = "{\"filterRow\":[{\"leftBracket\":\"\",\"compareType\":\"67\",\"fieldName\":\"enable\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"value\":\"1\"}]}]}";
        grid.SetValue(SerializationUtils.fromJsonString(condition, FilterCondition.class));
        Host.click(dialog, "btnok");
        // The accepted condition is stored on the bill and in fdatafilter as exactly the JSON that
        // was given.
        assertEquals(condition, v.getModel().getValue("data_filter"));
        assertEquals(condition, Db.rows("select fdatafilter from t_gai_cbi_dataset where fid = 702").get(0).get("fdatafilter"));
    }
}
