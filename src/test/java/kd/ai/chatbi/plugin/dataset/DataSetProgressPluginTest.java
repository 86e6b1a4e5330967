/*
 * Tests saving the file data set 601 after one of its fields changes type, which sends the bill to
 * the progress form so that its CSV attachment is imported again. open(String) reloads the rows,
 * creates the current table t_cbi_a_601, attaches the given CSV as sales.csv and opens the bill,
 * so a test that calls it again starts over with another file. saveWithAmountAsText runs the save
 * and the progress steps, and each test then checks the table, the messages or the progress bar.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.runProgress;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.host.Uploads;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** A field of the file data set "sales" (examples/dataset/rows.json) changes type; its file is imported again. */
class DataSetProgressPluginTest {
    /**
     * The bill of data set 601; it is replaced each time open(String) runs.
     */
    private FormView bill;

    @BeforeEach
    void open() {
        // Two data rows whose columns line up with fcolumn0 to fcolumn2 of the table created
        // below.
        open("日期,地区,金额\n2025-01-05,华东,1200.5\n2025-02-11,华南,860\n");
    }

    private void open(String file) {
        Host.reset();
        Db.loadFile(Path.of("examples/dataset/rows.json"));
        // The table before the change, with a datetime, a text and a decimal column.
        Db.exec("create table t_cbi_a_601 (fid bigint primary key, fcolumn0 datetime, fcolumn1 varchar(520), fcolumn2 decimal(30,10))");
        byte[] csv = file.getBytes(StandardCharsets.UTF_8);
        AttachmentServiceHelper.saveTempAttachments("gai_cbi_dataset", 601L, "ai", Map.of("odsfile", List.of(Uploads.attachment("sales.csv", csv))));
        bill = Host.openBill("gai_cbi_dataset", 601L);
    }

    @AfterEach
    void clear() {
        // Only aFileOverTheLimitIsNotRead sets this limit, but it is cleared after every test.
        System.clearProperty("chatBi.odsFile.maxSize.default");
    }

    private FormView saveWithAmountAsText() {
        Host.operate(bill, "modify");
        // Row 2 is the amount field (fcolumn2); turning it into TEXT forces the file to be
        // imported again.
        Host.setValue(bill, "fieldtype", "TEXT", 2);
        Host.itemClick(bill, "tbmain", "bar_save");
        FormView progress = Host.lastOpened();
        assertEquals("gai_cbi_dataset_progress", progress.getFormId());
        // Advances the progress form ten times so the import can finish before the checks.
        runProgress(progress, 10);
        return progress;
    }

    @Test
    void theFileGoesIntoANewTableWithTheNewTypes() {
        FormView progress = saveWithAmountAsText();
        assertEquals("数据集更新成功", lastMessage(progress));
        String table = (String) Db.rows("select ftablename from t_gai_cbi_dataset where fid = 601").get(0).get("ftablename");
        // The data goes into a table with a new name, and the old one is dropped.
        assertNotEquals("t_cbi_a_601", table);
        // The amounts are now stored as text exactly as written in the CSV, ordered by the region
        // column.
        assertEquals(List.of("1200.5", "860"), Db.rows("select fcolumn2 from " + table + " order by fcolumn1").stream().map(r -> r.get("fcolumn2")).toList());
        assertEquals(List.of(), Db.rows("select table_name from information_schema.tables where lower(table_name) = 't_cbi_a_601'"));
        assertEquals("TEXT", Db.rows("select ffieldtype from t_gai_cbi_dataset_meta where fid = 601 and ffieldcode = 'fcolumn2'").get(0).get("ffieldtype"));
    }

    @Test
    void aFileOverTheLimitIsNotRead() {
        // A limit of 0 turns away even this small file.
        System.setProperty("chatBi.odsFile.maxSize.default", "0");
        FormView progress = saveWithAmountAsText();
        assertEquals("文件大小超过0M,暂不支持大文件的数据读取", lastMessage(progress));
        // The file is refused before the progress bar ever starts.
        assertEquals(false, ((ProgressBar) progress.getControl("progressbarap")).isStarted());
    }

    @Test
    void aFileOfAFewRowsMoreThanABatchIsImportedWhole() {
        // 10,010 data rows check that the rows after the first import batch are kept as well.
        open("日期,地区,金额\n" + "2025-01-05,华东,1\n".repeat(10010));
        saveWithAmountAsText();
        String table = (String) Db.rows("select ftablename from t_gai_cbi_dataset where fid = 601").get(0).get("ftablename");
        assertEquals(10010L, Db.rows("select count(*) n from " + table).get(0).get("n"));
    }

    @Test
    void aFailedUpdateIsReportedAndTheBillStaysOpen() {
        // The view depends on the old table, so dropping that table fails and the update fails
        // with it.
        Db.exec("create view v_601 as select * from t_cbi_a_601"); // the old table can't be dropped
        FormView progress = saveWithAmountAsText();
        assertEquals("数据集更新失败,请重试", lastMessage(progress));
        // After the failure the bill is left open.
        assertEquals(false, bill.isClosed());
    }
}
