/*
 * Drives the theme bill form through the Host harness and checks both the messages the form shows
 * and the rows written to the theme tables. Each test starts from Host.reset and the example
 * themes 101–104, then opens a new bill (newTheme) or a stored one (openBill). It operates that
 * bill through values, operations, clicks and confirmations. The opened view is kept in v, which
 * pickIcon and the tests share. System properties and the cached prompt-length config that tests
 * change are cleared afterwards, so they do not carry into later tests.
 */
package kd.ai.chatbi.plugin;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.lastWithKind;
import static kd.ai.chatbi.TestKit.setRow;
import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.vector.VectorServer;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/** The theme bill (create and save, publish and offline, Excel imports, data sets of a multi-data-set theme). */
class SingeThemeBillPluginTest {
    /**
     * Bill under test; newTheme or a test's openBill must set it before pickIcon is called.
     */
    private FormView v;

    @BeforeEach
    void load() {
        // Reset comes first so rows and views left by an earlier test are dropped before the
        // example themes are loaded again.
        Host.reset();
        ThemeListTest.loadThemes();
    }

    @AfterEach
    void clear() {
        // These two properties are set by presetThemesOfOthersCanBeNeitherPublishedNorChanged and
        // must not make later tests see theme 101 as preset.
        System.clearProperty("chatbi_exp_permission");
        System.clearProperty("chatbi_predata_gai_cbi_theme_singledata");
        System.clearProperty("ai.vdb.default");
        // Refreshing the cache after each test keeps a limit of 10 or 5 written by
        // promptsStayWithinTheConfiguredLength from being read by later tests.
        ChatBiConfig.refreshConfigValueCache("theme_prompt_maxLength");
    }

    private FormView newTheme(String type) {
        // The type parameter chooses the single or multi data-set layout; every new theme gets the
        // same name, which the save assertions then look up.
        v = Host.open("gai_cbi_theme_singledata", Map.of("type", type));
        Host.setValue(v, "name", "经营分析");
        return v;
    }

    private void pickIcon() {
        // Clicking the icon opens the icon selector, and the confirm event sent to that selector
        // carries url, name and color; the save test expects fpicture to be the url and ficoninfo
        // to be "bar_red", name and color joined by an underscore.
        Host.click(v, "image_icon");
        Host.customEvent(Host.lastOpened(), "iconselector", "confirm", "{\"url\": \"/icons/bar_red.png\", \"name\": \"bar\", \"color\": \"red\"}");
    }

    private static Object column(String sql) {
        // Returns the first column of the first row, so the query must return at least one row.
        return Db.rows(sql).get(0).values().iterator().next();
    }

    private static List<Object> knowledge(String id) {
        // Sorting by type keeps the list comparison independent of insert order.
        return Db.rows("select ftype from t_gai_cbi_knowledge where fsign = ? order by ftype", id).stream().map(r -> r.get("ftype")).collect(Collectors.toList());
    }

    @Test
    void newSingleThemeSavesWithItsDataSetFieldsIconAndTerms() {
        newTheme("singleDataSet");
        // Picking data set 301 fills the field entry with that data set's two fields, which the
        // next assertions check.
        Host.f7(v, "dataset", 301L, -1);
        assertEquals(2, v.getModel().getEntryRowCount("field_entryentity"));
        assertEquals("区域", v.getModel().getValue("field_name", 1));
        pickIcon();
        setRow(v, "business_entryentity", 0, "business_name", "GMV");
        assertTrue(Host.operate(v, "save").isSuccess());

        // A theme numbered today is expected to get "theme", today's yyyyMMdd and sequence 001.
        String number = "theme" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "001";
        assertEquals(List.of(Map.of("fnumber", number, "fname", "经营分析", "fstatus", "unannounced", "fpicture", "/icons/bar_red.png", "ficoninfo", "bar_red")),
                Db.rows("select fnumber, fname, fstatus, fpicture, ficoninfo from t_gai_cbi_single_scheme where fid = ?", v.getModel().getValue("id")));
        // count(*) comes back as a Long, hence 2L rather than 2.
        assertEquals(2L, column("select count(*) from t_gai_cbi_single_scheme_field where fid = " + v.getModel().getValue("id")));
    }

    @Test
    void saveRefusesMissingIconEmptyCellsAndRepeatedNames() {
        newTheme("singleDataSet");
        Host.f7(v, "dataset", 301L, -1);
        // The first save fails on the missing icon before any entry cell is checked.
        Host.operate(v, "save");
        assertEquals("主题图标不能为空", lastMessage(v));
        pickIcon();
        // Synonyms on two rows without their business names make the save fail on the required
        // business-term column.
        setRow(v, "business_entryentity", 0, "business_synonyms", "成交额");
        setRow(v, "business_entryentity", 1, "business_synonyms", "交易额");
        Host.operate(v, "save");
        assertEquals("请按要求填写\"业务名词(2)\"", lastMessage(v));
        Host.setValue(v, "business_name", "GMV", 0);
        Host.setValue(v, "business_name", "gmv", 1);
        // Row 1 already holds the field name picked from data set 301 (checked above), so row 0
        // now repeats it; startsWith is used because the message goes on past this text.
        Host.setValue(v, "field_name", "区域", 0);
        assertFalse(Host.operate(v, "save").isSuccess());
        assertTrue(lastMessage(v).startsWith("主题字段名称不允许重复"), lastMessage(v));
        // None of the refused saves wrote a scheme row.
        assertEquals(0, Db.rows("select fid from t_gai_cbi_single_scheme where fname = '经营分析'").size());
    }

    @Test
    void promptsStayWithinTheConfiguredLength() {
        Db.load("{\"chatbi_config\": [{\"id\": 9102, \"code\": \"theme_prompt_maxLength\", \"value\": \"10\", \"enable\": \"1\"}]}");
        // The cache is refreshed so the plugin reads the limit of 10 just loaded.
        ChatBiConfig.refreshConfigValueCache("theme_prompt_maxLength");
        newTheme("singleDataSet");
        setRow(v, "prompt_entryentity", 0, "prompt_name_tag", "金额默认含税金额");
        // The name cell already uses 8 of the 10 characters, so the 8-character question is cut to
        // its first 2, leaving 0 characters to spare.
        setRow(v, "prompt_entryentity", 0, "prompt_question_tag", "上月各区域销售额");
        assertEquals("上月", v.getModel().getValue("prompt_question_tag", 0));
        assertEquals("提示词总字数不允许超过10", lastMessage(v));
        assertEquals("限制提示词总字数为10字，剩余字数：0", ((Label) v.getControl("label_prompt_limit")).getText());
        // With no characters left, adding a prompt row is refused.
        assertFalse(Host.operate(v, "newentry_2").isSuccess());
        assertEquals("提示词长度最大为：10,不允许再新增!", lastMessage(v));

        // a lower limit than the other cells already use leaves no room: the edited cell is emptied
        Db.exec("update t_cbi_config set fvalue = '5' where fid = 9102");
        // The name cell still uses 8 characters, which is more than the new limit of 5, so no room
        // remains for the question.
        ChatBiConfig.refreshConfigValueCache("theme_prompt_maxLength");
        Host.setValue(v, "prompt_question_tag", "上月销售", 0);
        assertEquals("", v.getModel().getValue("prompt_question_tag", 0));
        assertEquals("提示词总字数不允许超过5", lastMessage(v));
    }

    @Test
    void openingAThemeWithoutNumberNumbersIt() {
        // Blanking the number of theme 102 makes opening the bill assign and store a new one.
        Db.exec("update t_gai_cbi_single_scheme set fnumber = '' where fid = 102");
        Host.openBill("gai_cbi_theme_singledata", 102L);
        assertEquals("theme" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "001", column("select fnumber from t_gai_cbi_single_scheme where fid = 102"));
    }

    @Test
    void closingWithUnsavedChangesAsksFirst() {
        v = Host.openBill("gai_cbi_theme_singledata", 101L);
        Host.setValue(v, "name", "销售主题2");
        // Closing with a changed name is held back by a confirmation; only answering yes closes
        // the view.
        Host.close(v);
        assertFalse(v.isClosed());
        assertEquals("confirm: 该主题未保存，是否直接退出", lastWithKind(v));
        Host.confirm(v, true);
        assertTrue(v.isClosed());
    }

    @Test
    void announceThenTakeOfflineFromTheBill() {
        v = Host.openBill("gai_cbi_theme_singledata", 101L);
        // Offline asks for confirmation first and only then reports that an unannounced theme
        // needs no offline.
        Host.operate(v, "offLine");
        Host.confirm(v, true);
        assertEquals("单据是待发布状态，无需下线。", lastMessage(v));

        assertTrue(Host.operate(v, "announce").isSuccess());
        assertEquals(List.of(Map.of("fstatus", "announced", "fpicture", "icon1.png")), Db.rows("select fstatus, fpicture from t_gai_cbi_single_scheme where fid = 101"));
        // Announcing queues four knowledge types under the theme id as sign.
        assertEquals(List.of("business", "caseSet", "metric", "showConfig"), knowledge("101"));

        Host.setValue(v, "name", "销售主题2");
        // A changed model blocks offline; the refresh below reloads the saved state so the next
        // offline can go ahead.
        Host.operate(v, "offLine");
        assertEquals("请先保存后再下线。", lastMessage(v));
        Host.operate(v, "refresh");
        // The vector server is started and set as the default vector database for the offline
        // step, and try-with-resources stops it once the confirmation has run.
        try (VectorServer server = new VectorServer("k").start()) {
            System.setProperty("ai.vdb.default", server.url());
            Host.operate(v, "offLine");
            Host.confirm(v, true);
        }
        assertEquals("下线成功", lastMessage(v));
        assertEquals("offLine", v.getModel().getValue("status"));
        // Going offline removed every knowledge row queued by the announce.
        assertEquals(List.of(), knowledge("101"));
    }

    @Test
    void presetThemesOfOthersCanBeNeitherPublishedNorChanged() {
        // The permission switch, together with the preset number given to theme 101, makes it a
        // preset theme of others, so both announce and modify are refused and its status stays
        // unannounced.
        System.setProperty("chatbi_exp_permission", "true");
        System.setProperty("chatbi_predata_gai_cbi_theme_singledata", "theme20250101001");
        v = Host.openBill("gai_cbi_theme_singledata", 101L);
        assertFalse(Host.operate(v, "announce").isSuccess());
        assertEquals("error: 您没有特殊数据权限(发布)。", lastWithKind(v));
        assertFalse(Host.operate(v, "modify").isSuccess());
        assertEquals("不允许修改预置数据", lastMessage(v));
        assertEquals("unannounced", column("select fstatus from t_gai_cbi_single_scheme where fid = 101"));
    }

    @Test
    void importedBusinessTermsAreAppended() throws Exception {
        v = Host.openBill("gai_cbi_theme_singledata", 101L);
        // A workbook with the expected two headers and one row; the imported term lands in row 0
        // of the business entry.
        Host.upload(v, "advcontoolbarap", "knowledge_import", Map.of("terms.xlsx", xlsx(
                new String[]{"业务名词", "业务名词同义词"}, new String[]{"GMV", "成交额"})));
        assertEquals("导入成功。", lastMessage(v));
        assertEquals(List.of("GMV", "成交额"), List.of(v.getModel().getValue("business_name", 0), v.getModel().getValue("business_synonyms", 0)));

        Host.upload(v, "advcontoolbarap", "knowledge_import", Map.of("terms.xlsx", xlsx(
                new String[]{"名词"}, new String[]{"GMV"})));
        assertEquals("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。", lastMessage(v));
        // after the refused file, typed terms are checked again
        setRow(v, "business_entryentity", 1, "business_name", "GMV");
        assertTrue(lastMessage(v).startsWith("业务名词不允许重复"), lastMessage(v));

        // Bytes that are not a workbook make the import fail.
        Host.upload(v, "advcontoolbarap", "knowledge_import", Map.of("terms.xlsx", "业务名词".getBytes()));
        assertEquals("导入失败！", lastMessage(v));
    }

    @Test
    void importedCasesKeepTheValidRowsAndReportTheOthers() throws Exception {
        v = Host.openBill("gai_cbi_theme_singledata", 101L);
        // Of the three rows only the first passes: the second has no question and the third
        // queries system tables, so one case row is kept.
        Host.upload(v, "advcontoolbarap5", "case_collection_import", Map.of("cases.xlsx", xlsx(
                new String[]{"用户问题", "期望执行的SQL"},
                new String[]{"上月销售额", "select sum(famount) from t_sales"},
                new String[]{"", "select 1"},
                new String[]{"表有哪些", "select * from information_schema.tables"})));
        assertEquals(1, v.getModel().getEntryRowCount("caseset_entryentity"));
        // The result dialog receives the counts and the url of an error workbook; parseExcel reads
        // that workbook back.
        Map<?, ?> data = (Map<?, ?>) Host.lastOpened().getFormShowParameter().getCustomParam("data");
        assertEquals(List.of(1, 2), List.of(data.get("successRows"), data.get("failedRows")));
        List<List<String>> errors = SingeThemeBillPlugin.parseExcel((String) data.get("url"));
        // Row 0 is the header and column 2 holds the reason after the two input columns, so rows 2
        // and 3 line up with the two refused input rows.
        assertEquals(List.of("错误原因", "用户问题为空", "SQL校验错误，错误原因：查询语句中包含数据库系统自带的表，查询语句禁止执行.。"),
                List.of(errors.get(0).get(2), errors.get(2).get(2), errors.get(3).get(2)));
    }

    @Test
    void multiThemeAddsDisablesConfiguresAndDeletesDataSets() {
        newTheme("multiDataSet");
        pickIcon();
        Host.operate(v, "save");
        // A multi theme cannot be saved without at least one data set.
        assertEquals("请至少添加一个数据集", lastMessage(v));
        Host.operate(v, "addDataSet");
        FormView picker = Host.lastOpened();
        // Data sets 301 and 302 add two fields each, giving four field rows.
        Host.selectRows(picker, "billlistap", List.of(301L, 302L));
        Host.operate(picker, "returndata");
        assertEquals(List.of(301L, 302L), List.of(v.getModel().getValue("datasetid", 0), v.getModel().getValue("datasetid", 1)));
        assertEquals(4, v.getModel().getEntryRowCount("field_entryentity"));

        Host.rowClick(v, "dataset_entryentity", 1);
        // Disabling row 1 needs confirmation; disabling row 0 afterwards is refused because it is
        // the last enabled data set, so its status stays enable.
        Host.operate(v, "dataset_disable");
        Host.confirm(v, true);
        Host.rowClick(v, "dataset_entryentity", 0);
        Host.operate(v, "dataset_disable");
        assertEquals("一个主题内至少需要一个可用的数据集", lastMessage(v));
        assertEquals(List.of("enable", "disable"), List.of(v.getModel().getValue("dataset_status", 0), v.getModel().getValue("dataset_status", 1)));

        // The field-configuration dialog edits the bill's fields, and its confirm carries the new
        // name back into field row 0.
        Host.operate(v, "fileconfig");
        FormView fields = Host.lastOpened();
        Host.setValue(fields, "field_name", "销售金额", 0);
        Host.operate(fields, "confirm");
        Host.close(fields);
        assertEquals("销售金额", v.getModel().getValue("field_name", 0));
        assertTrue(Host.operate(v, "save").isSuccess());

        Host.rowClick(v, "dataset_entryentity", 1);
        // Deleting data set 302 after confirmation also removes its two fields.
        Host.operate(v, "deleteentry_dataset");
        Host.confirm(v, true);
        assertEquals(1, v.getModel().getEntryRowCount("dataset_entryentity"));
        assertEquals(2, v.getModel().getEntryRowCount("field_entryentity"));
    }

    @Test
    void promptScaleOfAMultiThemeOpensTheDataSetPickerOnlyForPartRows() {
        newTheme("multiDataSet");
        // Scale "all" fills the fixed text and hides the data-set column; scale "part" shows it.
        setRow(v, "prompt_entryentity", 0, "prompt_applyscale", "all");
        assertEquals("主题内全部数据集", v.getModel().getValue("prompt_apply_dataset", 0));
        assertFalse(v.isVisible("prompt_apply_dataset"));
        setRow(v, "prompt_entryentity", 1, "prompt_applyscale", "part");
        assertTrue(v.isVisible("prompt_apply_dataset"));
    }

    @Test
    void metricNamesAreUniqueAcrossDataSets() {
        newTheme("multiDataSet");
        pickIcon();
        Host.operate(v, "addDataSet");
        FormView picker = Host.lastOpened();
        Host.selectRows(picker, "billlistap", List.of(301L, 302L));
        Host.operate(picker, "returndata");
        // Row 2 is the first field of data set 302, since 301 fills rows 0 and 1; the save's
        // uniqueness check for metric field names covers both data sets.
        Host.setValue(v, "field_name", "金额", 2);
        assertFalse(Host.operate(v, "save").isSuccess());
        assertTrue(lastMessage(v).startsWith("指标类型的字段在同一个主题内的字段名称需要唯一"), lastMessage(v));
    }
}
