/*
 * Tests the form that maps a source's raw dimension values to display values. Each row names a
 * dimension field, a raw value and a mapped value. On save, the form refuses rows that are not
 * complete, and it refuses any value that clashes with another. After the form is saved and
 * reopened for the same source, it loads the stored rows. Every test starts from the rows in
 * sources.json.
 */
package kd.ai.chatbi.plugin.source;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Raw dimension values of a source mapped to display values, with the completeness and duplicate checks. */
class DimensionValueMappingCfFormPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Db.loadFile(Path.of("src/test/resources/rows/sources.json"));
    }

    /**
     * Adds a row only when the grid is too short, so the helper can fill new rows or overwrite
     * existing ones. Every row uses the name dimension.
     */
    private static void row(FormView v, int row, String original, String mapped) {
        if (v.getModel().getEntryRowCount("entryentity") <= row) {
            v.getModel().createNewEntryRow("entryentity");
        }
        Host.setValue(v, "dimensionfieldcode", "name", row);
        Host.setValue(v, "originalvalue", original, row);
        Host.setValue(v, "mappingvalue", mapped, row);
    }

    @Test
    void mapsValuesAndRefusesIncompleteOrDuplicateRows() {
        FormView mapping = Host.open("cbi_dsvalue_mapping", Map.of("datasourceid", SourceFormPluginTest.BIZ));
        mapping.getModel().createNewEntryRow("entryentity");
        // With no dimension chosen, the raw-value cell raises a prompt instead of listing values.
        Host.cellClick(mapping, "entryentity", "originalvalue", 0, false);
        assertEquals("请先选择维度类型", lastMessage(mapping));
        Host.setValue(mapping, "dimensionfieldcode", "name", 0);
        // Choosing the dimension field also fills the row's dimension code.
        assertEquals("name", mapping.getModel().getValue("dimensioncode", 0));
        Host.cellClick(mapping, "entryentity", "originalvalue", 0, false);
        // The raw-value list now holds the two values the source offers for that dimension.
        assertEquals(2, ((ComboEdit) mapping.getControl("originalvalue")).getComboItems().size());
        Host.operate(mapping, "save");
        // Rows are numbered from 1 in the message, so the first grid row is reported as row 1.
        assertEquals("以下行数据不完整，请补充完整后再提交：\n第1行", lastMessage(mapping));

        row(mapping, 0, "华为", "华为集团");
        row(mapping, 1, "腾讯", "华为");
        row(mapping, 2, "腾讯", "华为集团");
        Host.operate(mapping, "save");
        // All three clash kinds are reported in one message. Row 2 maps to 华为, which is row 1's
        // raw value. Rows 1 and 3 share a mapped value, and rows 2 and 3 share a raw value.
        assertEquals("以下数据存在重复，会导致查数错误，请修改：\r\n○ 映射的维度值与原始的维度值重复\r\n第2行映射的维度值 [ 华为 ] 与原始的维度值重复\r\n\r"
                + "\r\n○ 映射的维度值之间存在重复\r\n第1行、第3行，映射的维度值 [ 华为集团 ] 重复\r\n\r"
                + "\r\n○ 原始的维度值存在多条相同记录\r\n第2行、第3行，原始维度值 [ 腾讯 ] 重复", lastMessage(mapping));

        mapping.getModel().deleteEntryRow("entryentity", 2);
        // Removing row 3 ends two clashes, and this new mapped value ends the third, so the save
        // goes through.
        Host.setValue(mapping, "mappingvalue", "腾讯控股", 1);
        Host.operate(mapping, "save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(mapping.getModel().getDataEntity().getPkValue(), "cbi_dsvalue_mapping");
        assertEquals("腾讯控股", saved.getDynamicObjectCollection("entryentity").get(1).getString("mappingvalue"));

        FormView again = Host.open("cbi_dsvalue_mapping", Map.of("datasourceid", SourceFormPluginTest.BIZ));
        // Reopening for the same source loads the two saved rows.
        assertEquals(2, again.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void aClearedDimensionTypeAndAMappingWithoutSourceOpen() {
        FormView mapping = Host.open("cbi_dsvalue_mapping", Map.of("datasourceid", SourceFormPluginTest.BIZ));
        mapping.getModel().createNewEntryRow("entryentity");
        Host.setValue(mapping, "dimensionfieldcode", "name", 0);
        Host.setValue(mapping, "dimensionfieldcode", null, 0);
        // Clearing the dimension field empties the code too, leaving an empty string rather than
        // null.
        assertEquals("", mapping.getModel().getValue("dimensioncode", 0));

        FormView blank = Host.open("cbi_dsvalue_mapping", null);
        // With no source given, the form opens with no rows.
        assertEquals(0, blank.getModel().getEntryRowCount("entryentity"));
    }
}
