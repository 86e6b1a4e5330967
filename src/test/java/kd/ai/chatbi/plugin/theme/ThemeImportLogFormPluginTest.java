/*
 * Opens the import-log form with a data map of success and failure counts, a reason and a file
 * link. It checks that the log label gets a summary built from the two counts, the reason label
 * gets the reason as given, and the hyperlink gets the link unchanged.
 */
package kd.ai.chatbi.plugin.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/** The import log shows the counts, the reasons and the link to the error workbook. */
class ThemeImportLogFormPluginTest {

    @Test
    void logShowsTheResultOfAnImport() {
        Host.reset();
        FormView log = Host.open("gai_cbi_theme_import_log", Map.of("data", Map.of("successRows", 2, "failedRows", 1,
                "reason", "表格第3行的用户问题为空；", "url", "http://127.0.0.1/tempfile/download.do?id=1")));
        assertEquals("导入成功 2 行，导入失败 1 行，其中失败原因如下：", ((Label) log.getControl("log")).getText());
        assertEquals("表格第3行的用户问题为空；", ((Label) log.getControl("fail_reason")).getText());
        assertEquals("http://127.0.0.1/tempfile/download.do?id=1", ((Hyperlink) log.getControl("download_file")).getUrl());
    }
}
