/*
 * Drives the external theme bill THEME from the fixture. Fields can be edited only after modify,
 * and save writes each entry to its own table. Three Excel imports fill cases, business terms and
 * field semantics. Publish and offline change the status and the picture. The bill also opens
 * dialogs: an icon picker, a prompt question editor, an import log and a data interpretation form.
 * Tests set two system properties and change a cached config value, and clear() removes them so
 * permissions and the prompt limit do not reach later tests.
 */
package kd.ai.chatbi.plugin.externaltheme;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.lastWithKind;
import static kd.ai.chatbi.TestKit.setRow;
import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/** The external theme (configure and save, Excel imports, publish, offline) and its dialogs. */
class ExternalThemeFormPluginTest {
    /**
     * Id of the theme the tests open. The fixture also holds 4000000102.
     */
    static final long THEME = 4000000101L;
    private FormView v;

    @BeforeEach
    void load() {
        Host.reset();
        Db.loadFile(Path.of("examples/external-theme/rows.json"));
        v = Host.openBill("cbi_theme_external", THEME);
    }

    @AfterEach
    void clear() {
        System.clearProperty("chatbi_exp_permission");
        System.clearProperty("chatbi_predata_gai_cbi_theme_singledata");
        // Refreshes the cached prompt limit, which one test lowers through the config table.
        ChatBiConfig.refreshConfigValueCache("theme_prompt_maxLength");
    }

    @Test
    void configuredThemeSavesItsTermsPromptsQuestionsIconAndDropsInvalidFields() {
        // modify makes the bill editable, and the edits below need it.
        Host.operate(v, "modify");
        Host.click(v, "image_icon");
        // The confirm payload gives the picture url. Its name and color, joined by an underscore,
        // become the icon info.
        Host.customEvent(Host.lastOpened(), "iconselector", "confirm", "{\"url\": \"/icons/chart_blue.png\", \"name\": \"chart\", \"color\": \"blue\"}");
        setRow(v, "business_entryentity", 0, "business_name", "GMV");
        setRow(v, "business_entryentity", 0, "business_synonyms", "成交额,交易额");
        setRow(v, "prompt_entryentity", 0, "prompt_name_tag", "金额默认含税");
        setRow(v, "showconfig_entryentity", 0, "config_name", "各区域销售额");
        // Rows 1 and 2 are ticked and clear_field runs before save. The saved field table then
        // holds the two rows checked below.
        Host.checkRows(v, "field_entryentity", 1, 2);
        Host.operate(v, "clear_field");
        assertTrue(Host.operate(v, "save").isSuccess());

        assertEquals(List.of(Map.of("fpicture", "/icons/chart_blue.png", "ficoninfo", "chart_blue")),
                Db.rows("select fpicture, ficoninfo from t_cbi_theme_external where fid = ?", THEME));
        assertEquals(List.of(Map.of("ffield_name", "金额"), Map.of("ffield_name", "区域")),
                Db.rows("select ffield_name from t_cbi_theme_external_field where fid = ? order by fseq", THEME));
        assertEquals(List.of(Map.of("fbusiness_name", "GMV", "fbusiness_synonyms", "成交额,交易额")),
                Db.rows("select fbusiness_name, fbusiness_synonyms from t_cbi_theme_external_business where fid = ?", THEME));
        assertEquals(1, Db.rows("select fid from t_cbi_theme_external_showconfig where fid = ?", THEME).size());
    }

    @Test
    void saveRefusesEmptyRequiredCellsAndRepeatedBusinessNames() {
        Host.operate(v, "modify");
        // A business row with synonyms but no name is refused. The message names the entry with
        // row 2 in brackets.
        setRow(v, "business_entryentity", 1, "business_synonyms", "成交额");
        assertFalse(Host.operate(v, "save").isSuccess());
        assertEquals("请按要求填写\"业务名词(2)\"", lastMessage(v));
        Host.setValue(v, "business_name", "GMV", 0);
        // A repeated name is listed with its rows 1 and 2 after a CRLF. Nothing reaches the
        // business table.
        Host.setValue(v, "business_name", "GMV", 1);
        assertFalse(Host.operate(v, "save").isSuccess());
        assertTrue(lastMessage(v).startsWith("业务名词不允许重复，以下是重复的字段：\r\n【GMV】：第1，2行"), lastMessage(v));
        assertEquals(0, Db.rows("select fid from t_cbi_theme_external_business").size());
    }

    @Test
    void promptsAreCutAtTheLimitAndNoRowIsAddedOnceItIsReached() {
        Host.operate(v, "modify");
        setRow(v, "prompt_entryentity", 0, "prompt_name_tag", "金额默认含税");
        // Selecting row 0 and clicking its question cell opens a text dialog. Saving and closing
        // the dialog writes the text back into the cell.
        Host.rowClick(v, "prompt_entryentity", 0);
        Host.click(v, "prompt_question_tag");
        FormView dialog = Host.lastOpened();
        Host.setValue(dialog, "textareafield", "上月各区域各门店的销售额是多少");
        Host.operate(dialog, "save");
        Host.close(dialog);
        // The limit of 20 counts all prompt cells. The 6-character tag plus the 15-character
        // question make 21, so the question keeps 14 characters and 0 remain.
        assertEquals("上月各区域各门店的销售额是多", v.getModel().getValue("prompt_question_tag", 0));
        assertEquals("提示词总字数不允许超过20", lastMessage(v));
        assertEquals("限制提示词总字数为20字，剩余字数：0", ((Label) v.getControl("label_prompt_limit")).getText());
        // At the limit, adding a prompt row is refused.
        assertFalse(Host.operate(v, "newentry_2").isSuccess());
        assertEquals("提示词长度最大为：20,不允许再新增!", lastMessage(v));

        // a lower limit than the other cells already use leaves no room: the edited cell is emptied
        Db.exec("update t_cbi_config set fvalue = '5' where fid = 4000000901");
        // The limit is cached, so the changed row is read only after a refresh.
        ChatBiConfig.refreshConfigValueCache("theme_prompt_maxLength");
        Host.setValue(v, "prompt_question_tag", "销售额", 0);
        assertEquals("", v.getModel().getValue("prompt_question_tag", 0));
        assertEquals("提示词总字数不允许超过5", lastMessage(v));
    }

    @Test
    void eachTabControlShowsItsPageAndRepeatedFieldNamesKeepTheFieldPage() {
        Tab tab = v.getControl("tabap");
        // Each tab_ control switches to the tabpageap_ page of the same name.
        for (String page : List.of("business", "prompt", "showconfig", "caseset")) {
            Host.click(v, "tab_" + page);
            assertEquals("tabpageap_" + page, tab.getCurrentTab());
        }
        Host.click(v, "tab_field");
        // Row 1 now has the field name of another row, so leaving the field page is blocked.
        Host.setValue(v, "field_name", "金额", 1);
        Host.click(v, "tab_prompt");
        assertEquals("tabpageap_field", tab.getCurrentTab());
    }

    @Test
    void openingAThemeWithoutNumberNumbersIt() {
        // Blanking the second theme's number makes opening it assign "theme", today's date and
        // 001.
        Db.exec("update t_cbi_theme_external set fnumber = '' where fid = 4000000102");
        Host.openBill("cbi_theme_external", 4000000102L);
        assertEquals("theme" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "001",
                Db.rows("select fnumber from t_cbi_theme_external where fid = 4000000102").get(0).get("fnumber"));
    }

    @Test
    void importedCasesKeepTheValidRowsAndTheLogLinksTheErrorWorkbook() throws Exception {
        // The case import keeps the first row and refuses the one whose SQL has the 1=1 condition.
        // It then opens the import log.
        Host.upload(v, "advcontoolbarap5", "case_collection_import", Map.of("cases.xlsx", xlsx(
                new String[]{"用户问题", "期望执行的SQL"},
                new String[]{"各区域销售额", "select region, sum(amt) from 销售 group by region"},
                new String[]{"全部", "select a from t where 1=1"})));
        assertEquals(List.of("各区域销售额"), List.of(v.getModel().getValue("question", 0)));
        FormView log = Host.lastOpened();
        assertEquals("gai_cbi_theme_import_log", log.getFormId());
        assertEquals("导入成功 1 行，导入失败 1 行，其中失败原因如下：", ((Label) log.getControl("log")).getText());
        // The error workbook's url is passed to the log. parseExcel reads it back to check the
        // reason column.
        String url = (String) ((Map<?, ?>) log.getFormShowParameter().getCustomParam("data")).get("url");
        List<List<String>> errors = ExternalThemeFormPlugin.parseExcel(url);
        assertEquals("错误原因", errors.get(0).get(2));
        assertTrue(errors.get(2).get(2).contains("1=1"), errors.get(2).get(2));

        // A workbook whose header does not match is refused.
        Host.upload(v, "advcontoolbarap", "knowledge_import", Map.of("terms.xlsx", xlsx(new String[]{"名词"}, new String[]{"GMV"})));
        assertEquals("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。", lastMessage(v));
        // after the refused file, typed terms are checked again
        setRow(v, "business_entryentity", 0, "business_name", "GMV");
        setRow(v, "business_entryentity", 1, "business_name", "GMV");
        assertTrue(lastMessage(v).startsWith("业务名词不允许重复"), lastMessage(v));

        // Bytes that are not a workbook end in the import-failed message.
        Host.upload(v, "advcontoolbarap", "knowledge_import", Map.of("terms.xlsx", "业务名词".getBytes()));
        assertEquals("导入失败！", lastMessage(v));
    }

    @Test
    void importedSemanticsRenameTheMatchingFieldsAndReportTheOthers() throws Exception {
        // The row whose name and type match the bill's field renames it and sets its synonyms. The
        // other row, counted as table row 3 with the header, is reported as not matching.
        Host.upload(v, "advcontoolbarap2", "semantic_config_import", Map.of("fields.xlsx", xlsx(
                new String[]{"字段名称", "维度/指标", "主题字段名称", "字段同义词"},
                new String[]{"金额", "指标", "销售额", "营收"},
                new String[]{"金额", "维度", "销售额2", ""})));
        assertEquals(List.of("销售额", "营收"), List.of(v.getModel().getValue("field_name", 0), v.getModel().getValue("field_synonyms", 0)));
        Map<?, ?> data = (Map<?, ?>) Host.lastOpened().getFormShowParameter().getCustomParam("data");
        assertEquals("表格第3行的字段名称、维度/指标与原数据集不匹配；", data.get("reason"));
    }

    @Test
    void publishThenTakeOffline() {
        // Taking an unpublished theme offline is refused after the confirmation.
        Host.operate(v, "offLine");
        Host.confirm(v, true);
        assertEquals("单据是待发布状态，无需下线。", lastMessage(v));
        assertTrue(Host.operate(v, "announce").isSuccess());
        assertEquals("announced", Db.rows("select fstatus from t_cbi_theme_external where fid = ?", THEME).get(0).get("fstatus"));
        assertFalse(v.isVisible("btn_announce"));

        // An unsaved change blocks offline. refresh discards the change, so the next offline goes
        // through.
        Host.setValue(v, "name", "销售主题2");
        Host.operate(v, "offLine");
        assertEquals("请先保存后再下线。", lastMessage(v));
        Host.operate(v, "refresh");
        Host.operate(v, "offLine");
        Host.confirm(v, true);
        assertEquals("下线成功", lastMessage(v));
        // Offline sets the status and swaps the picture for the offline image. The old one is kept
        // in origin_picture.
        assertEquals("offLine", v.getModel().getValue("status"));
        assertTrue(((String) v.getModel().getValue("picture")).endsWith("/themeoffLine.png"));
        assertEquals("/icons/bar_red.png", v.getModel().getValue("origin_picture"));
    }

    @Test
    void presetThemesOfOthersCannotBePublishedAndAnIconIsNeeded() {
        // With both properties set and this theme's number listed, publish is refused for
        // permission. With the picture emptied, it is refused for the icon. The status stays
        // unannounced.
        System.setProperty("chatbi_exp_permission", "true");
        System.setProperty("chatbi_predata_gai_cbi_theme_singledata", "theme20250101001");
        assertFalse(Host.operate(v, "announce").isSuccess());
        assertEquals("error: 您没有特殊数据权限(发布)。", lastWithKind(v));
        Host.setValue(v, "picture", "");
        assertFalse(Host.operate(v, "announce").isSuccess());
        assertEquals("主题图标不能为空", lastMessage(v));
        assertEquals("unannounced", Db.rows("select fstatus from t_cbi_theme_external where fid = ?", THEME).get(0).get("fstatus"));
    }

    @Test
    void iconPickerGetsTheStoredIconAndClosingItChangesNothing() {
        // Before modify, clicking the icon opens nothing: only the bill is open.
        Host.click(v, "image_icon");
        assertEquals(1, Host.opened().size());
        Host.operate(v, "modify");
        Host.click(v, "image_icon");
        FormView picker = Host.lastOpened();
        // The picker gets the stored icon split into name and color, with mode "2".
        assertEquals(Map.of("mode", "2", "name", "bar", "color", "red"),
                Map.copyOf((Map<?, ?>) ((kd.bos.ext.form.control.CustomControl) picker.getControl("iconselector")).getData()));
        // The close event shuts the picker and leaves the icon info as it was.
        Host.customEvent(picker, "iconselector", "close", null);
        assertTrue(picker.isClosed());
        assertEquals("bar_red", v.getModel().getValue("iconinfo"));
    }

    @Test
    void dataInterpretationIsMadeOnceForTheTheme() {
        // The first dataintconfig opens a form bound to the theme. Once it is saved, the second
        // dataintconfig opens the same record.
        Host.operate(v, "dataintconfig");
        FormView first = Host.lastOpened();
        assertEquals(THEME, first.getModel().getValue("themeid"));
        Host.operate(first, "save");
        Host.close(first);
        Host.operate(v, "dataintconfig");
        assertEquals(first.getModel().getValue("id"), Host.lastOpened().getModel().getValue("id"));
    }
}
