/*
 * Exports the prompt entries of theme 4000000102 and compares the rows carried in the last message
 * with the expected header and rows. Prompts scoped to some data sets list them by data set
 * number. A prompt that applies to all of them shows the whole-theme wording. A data set that no
 * longer exists keeps its id.
 */
package kd.ai.chatbi.plugin.externaltheme;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.mvc.form.FormView;

/** Exported prompt rows name the data sets they apply to by number. */
class ThemePromptExportPluginTest {

    @Test
    void exportNamesTheDataSetsOfPartlyScopedPromptsByNumber() {
        Host.reset();
        Db.loadFile(Path.of("examples/external-theme/rows.json"));
        FormView v = Host.openBill("cbi_theme_external", 4000000102L);
        Host.operate(v, "exportentry_prompt");
        String download = lastMessage(v);
        assertEquals("[[业务提示词, 示例问题, 适用范围, 适用数据集], [金额含税, 销售额, 部分数据集适用, ds_sales,ds_stock], [区域指大区, 华东, 全局适用, 主题内全部数据集]]",
                download.substring(download.indexOf(' ') + 1));
    }

    @Test
    void aDeletedDataSetKeepsItsIdInTheExport() {
        Host.reset();
        Db.loadFile(Path.of("examples/external-theme/rows.json"));
        // Deleting data set 4000000302 leaves its id, not a number, in the second prompt's list.
        Db.exec("delete from t_gai_cbi_dataset where fid = 4000000302");
        FormView v = Host.openBill("cbi_theme_external", 4000000102L);
        Host.operate(v, "exportentry_prompt");
        String download = lastMessage(v);
        assertEquals("[[业务提示词, 示例问题, 适用范围, 适用数据集], [金额含税, 销售额, 部分数据集适用, ds_sales,4000000302], [区域指大区, 华东, 全局适用, 主题内全部数据集]]",
                download.substring(download.indexOf(' ') + 1));
    }
}
