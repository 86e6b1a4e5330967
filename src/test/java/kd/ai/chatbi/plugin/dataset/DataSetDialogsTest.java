/*
 * Tests the data set dialogs by opening them through Host and reading their model values, messages
 * and return data. These dialogs are the illegal-character replacer, the F7 pickers for data sets
 * and fields, and the prompt export of a theme bill. Each test starts from a reset Host. The
 * picker and export tests also load the rows of examples/dataset-config/rows.json, so the ids 701,
 * 702 and 801 refer to that data.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.mvc.form.FormView;

/** Dialogs of the data set screens: illegal characters, data set and field pickers; prompt export. */
class DataSetDialogsTest {

    /**
     * Clears the Host between tests so no view, message or data from an earlier test leaks into
     * the next one.
     */
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void illegalCharactersAreReplacedInTheNamesThatHoldThem() {
        // The names are passed as the data parameter; only the characters that are not allowed in
        // them are listed, one per illegal_char row.
        FormView v = Host.open("gai_cbi_dataset_bulkrep", Map.of("data", List.of("金额(元)", "数量", "单价(元/件)")));
        // The three rows come out as "(", ")" and "/", in the order they first appear across the
        // names.
        assertEquals("( ) /", v.getModel().getValue("illegal_char0") + " " + v.getModel().getValue("illegal_char1")
                + " " + v.getModel().getValue("illegal_char2"));
        // A hyphen is itself an illegal character, so it is rejected as a replacement with the
        // message checked below.
        Host.setValue(v, "replacement_char0", "-");
        assertEquals("替换值仅支持大小写英文字母、汉字、数字、下划线和小数点，请重新修改。", lastMessage(v));
        Host.setValue(v, "replacement_char0", "_");
        Host.operate(v, "ok");
        // Only names holding an illegal character are returned, so 数量 is absent. "(" becomes "_",
        // while ")" and "/" are left without a replacement and are dropped, so 单价(元/件) becomes
        // 单价_元件.
        assertEquals(Map.of("金额(元)", "金额_元", "单价(元/件)", "单价_元件"), v.getReturnData());
    }

    @Test
    void dataSetsOfTheAskedSourceTypesArePicked() {
        Db.loadFile(Path.of("examples/dataset-config/rows.json"));
        // Only data sets of source type 2 are listed, and 701 comes in already selected, so OK can
        // return it without a row being ticked.
        FormView v = Host.open("gai_cbi_dataset_f7", Map.of("F7type", "DATASET", "sourceType", "2", "selected", "701"));
        // Exactly one data set in the loaded rows has source type 2.
        assertEquals(1, v.getModel().getEntryRowCount("dataset_entity"));
        Host.click(v, "btnok");
        assertEquals(List.of(Map.of("id", "701", "number", "ds20250101001", "name", "sales", "sourceType", "2", "tableName", "t_cbi_a_701")),
                v.getReturnData());
    }

    @Test
    void fieldsOfADataSetArePickedByCategory() {
        Db.loadFile(Path.of("examples/dataset-config/rows.json"));
        // A FIELD picker opened without a data set id only reports the error.
        FormView noId = Host.open("gai_cbi_dataset_f7", Map.of("F7type", "FIELD"));
        assertEquals("数据集id不能为空", lastMessage(noId));
        // With indexType METRIC the grid holds only the metric fields of data set 701.
        FormView v = Host.open("gai_cbi_dataset_f7", Map.of("F7type", "FIELD", "id", "701", "indexType", "METRIC"));
        Host.click(v, "btnok");
        assertEquals("请选择一条数据", lastMessage(v));
        // Row 1 of the filtered grid is f3; with nothing ticked, OK only asks for a selection.
        Host.selectRows(v, "field_entity", List.of(1));
        Host.click(v, "btnok");
        assertEquals(List.of(Map.of("fieldCode", "f3", "fieldName", "数量", "fieldType", "NUM", "indexType", "METRIC")), v.getReturnData());
    }

    @Test
    void exportedPromptsNameTheirDataSetsByNumber() {
        Db.loadFile(Path.of("examples/dataset-config/rows.json"));
        FormView theme = Host.openBill("gai_cbi_theme_singledata", 801L);
        Host.operate(theme, "exportentry_prompt");
        // The leading token of the message, up to its first space, is stripped so that only the
        // exported rows are compared. A prompt tied to data sets names them by number joined with
        // commas, while a prompt with no data set is exported with an empty cell and global scope.
        assertEquals("[[业务提示词, 示例问题, 适用数据集, 适用范围], [金额按含税统计, , ds20250101001,ds20250101002, 部分数据集适用], [日期按自然月, , , 全局适用]]",
                lastMessage(theme).replaceAll("^\\S+ ", ""));
    }

    @Test
    void aPromptOfADeletedDataSetIsExportedWithItsId() {
        Db.loadFile(Path.of("examples/dataset-config/rows.json"));
        // Once 702 is deleted its number can no longer be looked up, so the export falls back to
        // the raw id 702.
        Db.exec("delete from t_gai_cbi_dataset where fid = 702");
        FormView theme = Host.openBill("gai_cbi_theme_singledata", 801L);
        Host.operate(theme, "exportentry_prompt");
        assertEquals("[[业务提示词, 示例问题, 适用数据集, 适用范围], [金额按含税统计, , ds20250101001,702, 部分数据集适用], [日期按自然月, , , 全局适用]]",
                lastMessage(theme).replaceAll("^\\S+ ", ""));
    }
}
