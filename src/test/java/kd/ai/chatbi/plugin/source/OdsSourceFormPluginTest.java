/*
 * Tests the guide that imports a CSV file into a new table and makes it a new source. The upload
 * fills the field grid with a type and a role for each column. The next steps check the names and
 * the roles. A progress bar then copies the rows, and finish opens the editor on the stored
 * source. Each test starts with one user row.
 */
package kd.ai.chatbi.plugin.source;

import static kd.ai.chatbi.TestKit.runProgress;
import static kd.ai.chatbi.TestKit.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import chatbi.host.Db;
import chatbi.host.Host;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A CSV file, its fields and its rows into a new table as a new source (from the card list). */
class OdsSourceFormPluginTest {
    /**
     * The quoted 1,250.5 checks that a comma inside quotes stays in the value, and that the column
     * is still typed NUM.
     */
    private static final byte[] CSV = "区域,金额\n华东,100\n华南,\"1,250.5\"\n华北,80\n".getBytes(StandardCharsets.UTF_8);

    @BeforeEach
    void reset() {
        Host.reset();
        Db.load("{\"bos_user\": [{\"id\": 1}]}");
    }

    @Test
    void aFileIsImportedIntoANewTableAndItsSourceOpens() {
        FormView list = Host.open("cbi_datasource_list", null);
        Host.operate(list, "new");
        Host.rowClick(Host.lastOpened(), "excelentry", 0);
        FormView guide = Host.lastOpened();
        // No file is uploaded yet, so next is refused with the upload prompt.
        Host.click(guide, "btnnext");
        Host.upload(guide, "odsfile", Map.of("sales.csv", CSV));
        assertEquals("NUM", guide.getModel().getValue("fieldtype", 1));
        // A blank display name makes the next click fail with the field-name error.
        Host.setValue(guide, "displayname", "", 0);
        Host.click(guide, "btnnext");
        Host.setValue(guide, "displayname", "区域", 0);
        Host.click(guide, "btnnext");
        runProgress(guide);
        Host.click(guide, "btnfinish");
        assertEquals(List.of("请上传一个文件，再进行下一步操作", "【字段名称】不能为空"), texts(guide));

        Map<String, Object> source = Db.rows("select fid, fname, fstatus, ftablename from t_cbi_datasource").get(0);
        // The source takes the file name without its extension.
        assertEquals("sales", source.get("fname"));
        // Columns are stored as fcolumn0, fcolumn1 in file order. The text column is a DIMENSION
        // and the numeric one a METRIC.
        assertEquals(List.of(Map.of("ffieldcode", "fcolumn0", "findextype", "DIMENSION"), Map.of("ffieldcode", "fcolumn1", "findextype", "METRIC")),
                Db.rows("select ffieldcode, findextype from t_cbi_datasource_meta order by fseq"));
        // 100 + 1250.5 + 80 = 1430.5. Trailing zeros are stripped because the numeric column may
        // hand back a wider scale.
        assertEquals("1430.5", Db.rows("select sum(fcolumn1) as s from " + source.get("ftablename")).get(0).get("s").toString().replaceAll("0+$", ""));
        FormView editor = Host.lastOpened();
        assertEquals("cbi_datasource", editor.getFormId());
        assertEquals(source.get("fid"), editor.getModel().getDataEntity().getPkValue());
    }

    @Test
    void fieldTypesKeepTheirRoleAndOneDimensionIsNeeded() {
        FormView guide = Host.open("cbi_datasource_guide_ods", null);
        Host.upload(guide, "odsfile", Map.of("sales.csv", CSV));
        // With the text column turned into a METRIC, no dimension is left, so the next click is
        // refused.
        Host.setValue(guide, "indextype", "METRIC", 0);
        Host.click(guide, "btnnext");
        // a NUM column is a metric, a TEXT one a dimension
        Host.setValue(guide, "fieldtype", "TEXT", 1);
        assertEquals("DIMENSION", guide.getModel().getValue("indextype", 1));
        Host.setValue(guide, "fieldtype", "NUM", 0);
        assertEquals("METRIC", guide.getModel().getValue("indextype", 0));
        assertEquals(List.of("【维度/指标】字段至少设置一个维度字段"), texts(guide));
    }

    /**
     * Uploads, moves on and drives the progress bar. The bar's state is returned so callers can
     * see the import has stopped.
     */
    private static ProgressBar importFile(String name, String csv) {
        FormView guide = Host.open("cbi_datasource_guide_ods", null);
        Host.upload(guide, "odsfile", Map.of(name, csv.getBytes(StandardCharsets.UTF_8)));
        Host.click(guide, "btnnext");
        return runProgress(guide, 5);
    }

    @Test
    void everyRowIsImportedAndASheetWithoutRowsFinishes() {
        StringBuilder csv = new StringBuilder("区域,金额\n");
        // 10040 rows check that every row reaches the table, and that none is lost at the end of
        // the import.
        for (int i = 0; i < 10040; i++) {
            csv.append("华东,").append(i).append('\n');
        }
        assertFalse(importFile("big.csv", csv.toString()).isStarted());
        Object table = Db.rows("select ftablename from t_cbi_datasource where fname = 'big'").get(0).get("ftablename");
        assertEquals(10040L, ((Number) Db.rows("select count(*) as n from " + table).get(0).get("n")).longValue());

        // A file with only a header still lets the progress bar stop instead of waiting for rows.
        assertFalse(importFile("head.csv", "区域,金额\n").isStarted());
    }
}
