/*
 * Walks the three-page guide for a new file data set. The upload fills the name and a field entry
 * with guessed types, and each next click checks the page before moving on to the preview and then
 * the import. The import page's progress bar drives the load into a new table with one meta row
 * per column. A data set named "orders" is seeded so the duplicate-name check has something to
 * meet. The file size limit comes from a system property that is cleared after each test.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.runProgress;
import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** A new data set from an Excel file (upload, fields, preview, import into a new table). */
class OdsGuideFormPluginTest {
    private FormView guide;

    @BeforeEach
    void open() throws Exception {
        Host.reset();
        // The seeded name "orders" is the one the duplicate-name test runs into.
        Db.load("{\"gai_cbi_dataset\": [{\"id\": 601, \"number\": \"ds20250101001\", \"name\": \"orders\", \"sourcetype\": \"2\"}]}");
        guide = Host.open("gai_cbi_dataset_guide", null);
    }

    @AfterEach
    void clear() {
        // Set only by the over-limit test. Clearing it keeps a zero limit from reaching later
        // tests.
        System.clearProperty("chatBi.odsFile.maxSize.default");
    }

    private void upload() throws Exception {
        // A header and two data rows: a date, a region text and an amount. The column types are
        // guessed from these.
        Host.upload(guide, "odsfile", Map.of("sales.xlsx", xlsx(new String[]{"日期", "地区", "金额"},
                new String[]{"2025-01-05", "华东", "1200.5"}, new String[]{"2025-02-11", "华南", "860"})));
    }

    private String page() {
        // Current page of the guidecontent tab: tabpageap1 holds the fields, 2 the preview and 3
        // the import.
        return ((Tab) guide.getControl("guidecontent")).getCurrentTab();
    }

    @Test
    void importsTheFileIntoANewTable() throws Exception {
        upload();
        // The name is the file name without its extension.
        assertEquals("sales", guide.getModel().getValue("name"));
        assertEquals("tabpageap1", page());
        // Column 0 is guessed as DATE with a default period, and column 2 as METRIC.
        assertEquals("DATE", guide.getModel().getValue("fieldtype", 0));
        assertEquals("今年", guide.getModel().getValue("defaultvalue", 0));
        assertEquals("METRIC", guide.getModel().getValue("indextype", 2));
        Host.click(guide, "btnnext");
        assertEquals("tabpageap2", page());
        Map<String, Object> preview = ((EntryGrid) guide.getControl("viewentry")).getClientData();
        // Preview rows start with a 1-based number. Dates are shown with slashes and amounts with
        // two decimals, so 860 becomes 860.00.
        assertEquals(List.of(List.of(1, "2025/01/05", "华东", "1200.50"), List.of(2, "2025/02/11", "华南", "860.00")), preview.get("rows"));

        Host.click(guide, "btnnext");
        assertEquals("tabpageap3", page());
        ProgressBar bar = runProgress(guide);
        assertEquals(100, bar.getPercent());
        Map<String, Object> row = Db.rows("select fid, fnumber, fsourcetype, ftablename, fstatus from t_gai_cbi_dataset where fname = 'sales'").get(0);
        // The number is "ds", today's date as yyyyMMdd and a three-digit sequence, here 001.
        assertEquals("ds" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "001", row.get("fnumber"));
        assertEquals("2", row.get("fsourcetype"));
        // One meta row per column: three.
        assertEquals(3, Db.rows("select fentryid from t_gai_cbi_dataset_meta where fid = ?", row.get("fid")).size());
        // Ordering by fcolumn2 puts 860 first, so index 1 holds 1200.5. compareTo ignores the
        // scale the decimal column adds.
        List<Map<String, Object>> data = Db.rows("select fcolumn1, fcolumn2 from " + row.get("ftablename") + " order by fcolumn2");
        assertEquals(2, data.size());
        assertEquals(0, new BigDecimal("1200.5").compareTo((BigDecimal) data.get(1).get("fcolumn2")));
        // The uploaded file stays on the new data set as an attachment under odsfile.
        assertEquals("sales.xlsx", AttachmentServiceHelper.getAttachments("gai_cbi_dataset", String.valueOf(row.get("fid")), "odsfile").get(0).get("name"));
    }

    /**
     * Uploads CSV text, skips past the field and preview pages with two next clicks, and runs the
     * import.
     */
    private ProgressBar importCsv(String csv) {
        Host.upload(guide, "odsfile", Map.of("sales.csv", csv.getBytes(StandardCharsets.UTF_8)));
        Host.click(guide, "btnnext");
        Host.click(guide, "btnnext");
        return runProgress(guide, 10);
    }

    @Test
    void aFileWithoutDataRowsFinishes() {
        // A header-only file finishes the import without the bar ever starting.
        assertEquals(false, importCsv("日期,地区,金额\n").isStarted());
    }

    @Test
    void aFileOfAFewRowsMoreThanABatchIsImportedWhole() {
        // 10010 rows are more than one batch. The count of 10010, returned as a Long, shows that
        // the rows after the last full batch are written too.
        importCsv("日期,地区,金额\n" + "2025-01-05,华东,1\n".repeat(10010));
        Object table = Db.rows("select ftablename from t_gai_cbi_dataset where fname = 'sales'").get(0).get("ftablename");
        assertEquals(10010L, Db.rows("select count(*) n from " + table).get(0).get("n"));
    }

    @Test
    void aFileOverTheLimitIsRefused() throws Exception {
        guide.close();
        // A limit of 0 refuses any upload. The guide was reopened before the upload so the new
        // value is in force.
        System.setProperty("chatBi.odsFile.maxSize.default", "0");
        guide = Host.open("gai_cbi_dataset_guide", null);
        upload();
        assertEquals("文件大小不能超过0M,请重新上传", lastMessage(guide));
        // The refused file is not kept in the attachment panel, so next asks for a file.
        assertTrue(((AttachmentPanel) guide.getControl("odsfile")).getAttachmentData().isEmpty());
        Host.click(guide, "btnnext");
        assertEquals("请上传一个文件，再进行下一步操作", lastMessage(guide));
    }

    @Test
    void theNameAndTheFieldsAreCheckedBeforeThePreview() throws Exception {
        upload();
        // Checks run in order: the name must be unique, then it must use only the allowed
        // characters (the hyphen fails), then display names must be distinct, then at least one
        // dimension is needed. Each failure leaves the guide on the fields page.
        Host.setValue(guide, "name", "orders");
        Host.click(guide, "btnnext");
        assertEquals("【数据集名称】不能与已有的数据集名称重复", lastMessage(guide));
        Host.setValue(guide, "name", "sales-2025");
        Host.click(guide, "btnnext");
        assertEquals("数据集名称仅支持大小写英文字母、汉字、数字、下划线和小数点。", lastMessage(guide));
        Host.setValue(guide, "name", "sales");
        Host.setValue(guide, "displayname", "地区", 0);
        Host.click(guide, "btnnext");
        assertTrue(lastMessage(guide).startsWith("字段名称不可重复，序号"));
        Host.setValue(guide, "displayname", "日期", 0);
        // Column 2 is already METRIC, so making columns 0 and 1 METRIC leaves no dimension.
        Host.setValue(guide, "indextype", "METRIC", 0);
        Host.setValue(guide, "indextype", "METRIC", 1);
        Host.click(guide, "btnnext");
        assertEquals("【维度/指标】字段至少设置一个维度字段", lastMessage(guide));
        assertEquals("tabpageap1", page());
    }
}
