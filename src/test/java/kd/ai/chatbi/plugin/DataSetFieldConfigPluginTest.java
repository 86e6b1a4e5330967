/*
 * Opens the field configuration form in edit mode with three field rows parsed from JSON and
 * drives its operations through the host. Confirm refuses repeated names, names with spaces and
 * repeated synonyms, and closing returns the edited rows. An Excel upload updates the rows whose
 * source name and indicator match, then opens an import log with counts and an error workbook. A
 * wrong header or a file over the size limit set by a system property is refused. Clearing deletes
 * only the selected rows that are marked invalid.
 */
package kd.ai.chatbi.plugin;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import chatbi.host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;

/** The field semantics of one data set in a theme (edit, checks, Excel import, clearing invalid fields). */
class DataSetFieldConfigPluginTest {
    /**
     * The rows are a metric, a dimension, and a third dimension with field_status disable and no
     * field_number, which is the only row the clear operation removes.
     */
    static final String ROWS = "[{\"field_originname\": \"金额\", \"field_indicator\": \"METRIC\", \"field_name\": \"金额\", \"field_number\": \"amount\", \"field_datasetid\": \"301\", \"field_id\": \"1\"},"
            + "{\"field_originname\": \"区域\", \"field_indicator\": \"DIMENSION\", \"field_name\": \"区域\", \"field_number\": \"region\", \"field_datasetid\": \"301\", \"field_id\": \"2\"},"
            + "{\"field_originname\": \"门店\", \"field_indicator\": \"DIMENSION\", \"field_name\": \"门店\", \"field_status\": \"disable\", \"field_datasetid\": \"301\", \"field_id\": \"3\"}]";
    private FormView v;

    @BeforeEach
    void open() {
        Host.reset();
        // The edit flag decides the form status; opened without it, the form is in VIEW status.
        v = Host.open("gai_cbi_field_config", Map.of("edit", true, "currentRows", JSON.parseArray(ROWS)));
    }

    @AfterEach
    void clear() {
        // One test lowers the upload size limit, so the property is cleared to give later tests
        // the default limit again.
        System.clearProperty("chatBi.datasetFieldpload.maxSize.default");
    }

    private String name(int row) {
        return (String) v.getModel().getValue("field_name", row);
    }

    @Test
    void editedRowsGoBackToTheTheme() {
        Host.setValue(v, "field_name", "销售额", 0);
        Host.setValue(v, "field_synonyms", "营收,收入", 0);
        Host.operate(v, "confirm");
        Host.close(v);
        DynamicObjectCollection rows = (DynamicObjectCollection) v.getReturnData();
        assertEquals(3, rows.size());
        DynamicObject first = rows.get(0);
        assertEquals(List.of("销售额", "营收,收入", "amount", "1"),
                List.of(first.getString("field_name"), first.getString("field_synonyms"), first.getString("field_number"), first.getString("field_id")));
    }

    @Test
    void confirmRefusesRepeatedOrInvalidNamesAndSynonyms() {
        // Amt and AMT count as the same name, so the check ignores case; the message lists rows 1
        // and 2 under the first spelling.
        Host.setValue(v, "field_name", "Amt", 0);
        Host.setValue(v, "field_name", "AMT", 1);
        assertFalse(Host.operate(v, "confirm").isSuccess());
        assertEquals("主题字段名称不允许重复，以下是重复的字段：\r\n【Amt】：第1，2行\r", lastMessage(v));

        Host.setValue(v, "field_name", "区域 名", 1);
        assertFalse(Host.operate(v, "confirm").isSuccess());
        assertTrue(lastMessage(v).endsWith("请重新修改：\r\n【区域 名】"));

        Host.setValue(v, "field_name", "区域", 1);
        Host.setValue(v, "field_synonyms", "营收,收入", 0);
        // Synonyms are split on commas, so 收入 in row 1's list collides with row 2's single
        // synonym.
        Host.setValue(v, "field_synonyms", "收入", 1);
        assertFalse(Host.operate(v, "confirm").isSuccess());
        assertEquals("字段同义词不允许重复，以下是重复的字段：\r\n【收入】：第1，2行", lastMessage(v));
    }

    @Test
    void viewOnlyWithoutEdit() {
        FormView view = Host.open("gai_cbi_field_config", Map.of("currentRows", JSON.parseArray(ROWS)));
        assertEquals("VIEW", view.getStatus().name());
    }

    @Test
    void importUpdatesMatchedRowsAndReportsTheOthersInAnErrorWorkbook() throws Exception {
        Host.upload(v, "advcontoolbarap", "semantic_import", Map.of("fields.xlsx", xlsx(
                new String[]{"字段名称", "维度/指标", "主题字段名称", "字段同义词"},
                new String[]{"金额", "指标", "销售额", "营收"},
                new String[]{"城市", "维度", "城市", ""})));
        // Only the 金额 row, whose source name and indicator match the data set, is updated; the 城市
        // line matches no row and is counted as failed.
        assertEquals("销售额", name(0));
        assertEquals("营收", v.getModel().getValue("field_synonyms", 0));
        FormView log = Host.lastOpened();
        assertEquals("gai_cbi_theme_import_log", log.getFormId());
        Map<?, ?> data = (Map<?, ?>) log.getFormShowParameter().getCustomParam("data");
        assertEquals(List.of(1, 1), List.of(data.get("successRows"), data.get("failedRows")));
        List<List<String>> errors = SingeThemeBillPlugin.parseExcel((String) data.get("url"));
        // The error workbook keeps the input columns and adds a reason column at index 4. Row 0 is
        // the header and row 2 is the failed 城市 line.
        assertEquals("错误原因", errors.get(0).get(4));
        assertEquals("字段名称、维度/指标与原数据集不匹配；", errors.get(2).get(4));
    }

    @Test
    void importRefusesWrongHeadersAndLargeFiles() throws Exception {
        Host.upload(v, "advcontoolbarap", "semantic_import", Map.of("fields.xlsx", xlsx(
                new String[]{"字段名称", "主题字段名称"}, new String[]{"金额", "销售额"})));
        assertEquals("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。", lastMessage(v));

        // A limit of zero makes any file too large, and the unchanged first name shows that a
        // refused upload writes nothing.
        System.setProperty("chatBi.datasetFieldpload.maxSize.default", "0");
        Host.upload(v, "advcontoolbarap", "semantic_import", Map.of("fields.xlsx", xlsx(
                new String[]{"字段名称", "维度/指标", "主题字段名称"}, new String[]{"金额", "指标", "销售额"})));
        assertEquals("文件大小不能超过0M,请重新上传", lastMessage(v));
        assertEquals("金额", name(0));
    }

    @Test
    void clearDeletesOnlySelectedInvalidRows() {
        // Rows 1 and 2 are selected but only row 2 is disabled, so one row goes and 区域 stays at
        // index 1.
        Host.selectRows(v, "entryentity", List.of(1, 2));
        Host.operate(v, "clear_field");
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("区域", name(1));
    }
}
