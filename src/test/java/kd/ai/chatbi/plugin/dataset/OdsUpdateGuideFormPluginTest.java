/*
 * Covers overwriting the file data set 601 with a new file, through the guide opened from its
 * bill's toolbar. Each test loads the fixture and creates the current data table t_cbi_a_601
 * itself. The import is then seen to write a fresh table and drop the old one. The upload must
 * repeat the original columns by name and order. A mode on the preview page decides whether text
 * fields must be picked for vectorising again.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.runProgress;
import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TransferContainer;
import kd.bos.mvc.form.FormView;

/** The file data set "sales" (examples/dataset/rows.json) overwritten with a new file of the same columns. */
class OdsUpdateGuideFormPluginTest {
    private FormView bill;
    private FormView guide;

    @BeforeEach
    void open() {
        Host.reset();
        Db.loadFile(Path.of("examples/dataset/rows.json"));
        // The data set's current table, with the columns its meta describes. An overwrite is
        // expected to drop it.
        Db.exec("create table t_cbi_a_601 (fid bigint primary key, fcolumn0 datetime, fcolumn1 varchar(520), fcolumn2 decimal(30,10))");
        bill = Host.openBill("gai_cbi_dataset", 601L);
        // The guide is opened by the bar_coverageupdate item and picked up as the last opened
        // form.
        Host.itemClick(bill, "tbmain", "bar_coverageupdate");
        guide = Host.lastOpened();
    }

    private void uploadAndPreview(String region) throws Exception {
        // Only the middle header is a parameter, so a test can keep the columns or break the
        // match.
        Host.upload(guide, "odsfile", Map.of("sales_v2.xlsx", xlsx(new String[]{"日期", region, "金额"},
                new String[]{"2025-04-02", "华北", "300"}, new String[]{"2025-05-18", "华东", "990.5"})));
        Host.click(guide, "btnnext");
    }

    private void importFile() {
        Host.click(guide, "btnnext");
        runProgress(guide);
    }

    @Test
    void theDataSetTakesTheNewFileInANewTable() throws Exception {
        uploadAndPreview("地区");
        assertEquals("tabpageap2", ((Tab) guide.getControl("guidecontent")).getCurrentTab());
        // Mode "2" lets the import go ahead without picked vector fields. The default mode asks
        // for them first.
        Host.setValue(guide, "radiogroupfield", "2");
        importFile();
        String table = (String) Db.rows("select ftablename from t_gai_cbi_dataset where fid = 601").get(0).get("ftablename");
        // The new table keeps the t_cbi_a_ prefix under a different name. The old one is gone from
        // information_schema, which is searched in lower case.
        assertTrue(table.startsWith("t_cbi_a_") && !"t_cbi_a_601".equals(table));
        assertEquals(2, Db.rows("select fid from " + table).size());
        assertEquals(List.of(), Db.rows("select table_name from information_schema.tables where lower(table_name) = 't_cbi_a_601'"));
        // The meta rows keep the column codes in their original order.
        assertEquals(List.of("fcolumn0", "fcolumn1", "fcolumn2"),
                Db.rows("select ffieldcode from t_gai_cbi_dataset_meta where fid = 601 order by fseq").stream().map(r -> r.get("ffieldcode")).toList());
        // Finish returns to the bill, which shows the success message.
        Host.click(guide, "btnfinish");
        assertEquals("覆盖更新成功", lastMessage(bill));
    }

    private ProgressBar importCsv(String csv) {
        Host.upload(guide, "odsfile", Map.of("sales_v2.csv", csv.getBytes(StandardCharsets.UTF_8)));
        Host.click(guide, "btnnext");
        Host.setValue(guide, "radiogroupfield", "2");
        Host.click(guide, "btnnext");
        return runProgress(guide, 10);
    }

    @Test
    void aFileWithoutDataRowsFinishes() {
        assertEquals(false, importCsv("日期,地区,金额\n").isStarted());
    }

    @Test
    void aFileOfAFewRowsMoreThanABatchIsImportedWhole() {
        // As for a new data set: all 10010 rows reach the new table, including those after the
        // last full batch.
        importCsv("日期,地区,金额\n" + "2025-01-05,华东,1\n".repeat(10010));
        Object table = Db.rows("select ftablename from t_gai_cbi_dataset where fid = 601").get(0).get("ftablename");
        assertEquals(10010L, Db.rows("select count(*) n from " + table).get(0).get("n"));
    }

    @Test
    void theChosenTextDimensionsAreVectorisedAgain() throws Exception {
        try (EmbeddingStore store = new EmbeddingStore()) {
            uploadAndPreview("地区");
            // With the default mode, next asks for vector fields. Picking fcolumn1 in the picker
            // opened by buttonap1 lets the import run.
            Host.click(guide, "btnnext");
            assertEquals("请选择向量化源字段后，再进行下一步操作。", lastMessage(guide));
            Host.click(guide, "buttonap1");
            FormView picker = Host.lastOpened();
            ((TransferContainer) picker.getControl("transfercontainerap")).setSelectedData(List.of("fcolumn1"));
            Host.click(picker, "btnok");
            importFile();
            // Records with status "2" are left out, and the remaining record must name fcolumn1.
            Map<String, Object> record = Db.rows("select fstatus, ffields from t_gai_cbi_dataset_vector where fdatasetid = 601 and fstatus <> '2'").get(0);
            assertTrue(((String) record.get("ffields")).contains("fcolumn1"));
        }
    }

    @Test
    void theNewFileMustKeepTheColumnsAndAModeMustBeChosen() throws Exception {
        uploadAndPreview("区域");
        // A renamed header is refused with lists of missing and extra names, and the guide stays
        // on the upload page.
        assertTrue(lastMessage(guide).startsWith("覆盖更新上传的字段需要与源文件字段名称、顺序完全保持一致，请重新上传。\n缺少以下字段：【地区】\n多了以下字段：【区域】"));
        assertEquals("tabpageap", ((Tab) guide.getControl("guidecontent")).getCurrentTab());

        // The guide is closed and opened again from the bill, so the second check starts clean.
        guide.close();
        Host.itemClick(bill, "tbmain", "bar_coverageupdate");
        guide = Host.lastOpened();
        uploadAndPreview("地区");
        // An empty mode is refused before the import page.
        Host.setValue(guide, "radiogroupfield", "");
        Host.click(guide, "btnnext");
        assertEquals("是否重新向量化不可为空，请先选择一种向量化模式", lastMessage(guide));
    }
}
