/*
 * Creates two sales tables beside the example rows, then opens case forms from a theme and checks
 * what running, validating and saving a question with its SQL does. A case form is reached only
 * through the theme's addcaseset or editcaseset operation, so the theme is its parent view. A
 * saved case lands in the theme's case entry rows and reaches the case table only once the theme
 * itself is saved.
 */
package kd.ai.chatbi.plugin.caseset;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

/** A case of a theme (question and SQL) written, checked, run and saved, single- or multi-data-set. */
class CaseSetFormPluginTest {

    @BeforeEach
    void load() {
        Host.reset();
        Db.loadFile(Path.of("examples/agent/caseset-rows.json"));
        // The queries in the cases are written against data set and column names, and are expected
        // to run on these tables: the east region sums to 100 + 50 = 150 and the north to 80.
        Db.exec("create table t_sales_detail (fregion varchar(20), famount decimal(10, 2))");
        Db.exec("insert into t_sales_detail values ('华东', 100), ('华东', 50), ('华北', 80)");
        Db.exec("create table t_sales_target (fregion varchar(20), ftarget decimal(10, 2))");
        Db.exec("insert into t_sales_target values ('华东', 120), ('华北', 90)");
    }

    private static FormView addCase(long themeId) {
        // The theme is opened as a saved record, and the case form is the view its addcaseset
        // opens.
        FormView theme = Host.openBill("gai_cbi_theme_singledata", themeId);
        Host.operate(theme, "addcaseset");
        return Host.lastOpened();
    }

    private static Object shown(FormView caseSet) {
        Map<String, Object> data = ((EntryGrid) caseSet.getControl("resultpreentity")).getClientData();
        // Null when the preview grid has no client data, which the last test uses to show that no
        // refused query ran.
        return data == null ? null : String.valueOf(data.get("rows"));
    }

    private static String resultText(FormView caseSet, String sql) {
        Host.setValue(caseSet, "sqlarea", sql);
        Host.operate(caseSet, "executesql");
        // The preview text field holds the refusal message when a query is stopped.
        return (String) caseSet.getModel().getValue("resultpre");
    }

    @Test
    void aCaseOfASingleDataSetThemeRunsAndIsSavedIntoTheTheme() {
        FormView caseSet = addCase(601);
        FormView theme = (FormView) caseSet.getParentView();
        Host.setValue(caseSet, "sqlarea", "select 区域, sum(金额) from 销售明细 group by 区域");
        Host.operate(caseSet, "executesql");
        // Each preview row starts with a sequence number, followed by the region and its sum with
        // two decimals.
        assertEquals("[[1, 华东, 150.00], [2, 华北, 80.00]]", shown(caseSet));
        // A case without a question is refused even though its SQL ran.
        Host.operate(caseSet, "savecase");
        assertEquals("用户问题不允许为空", lastMessage(caseSet));

        Host.setValue(caseSet, "question", "各区域金额");
        Host.operate(caseSet, "savecase");
        // Only the theme save writes the case to the table.
        Host.operate(theme, "save");
        assertEquals(List.of(Map.of("fquestion", "各区域金额", "fexpectedsql", "select 区域, sum(金额) from 销售明细 group by 区域")),
                Db.rows("select fquestion, fexpectedsql from t_gai_cbi_single_scheme_caseset where fid = 601"));

        // editing the case opens it filled in and writes the answer back over its row
        Host.selectRows(theme, "caseset_entryentity", List.of(0));
        Host.operate(theme, "editcaseset");
        FormView edit = Host.lastOpened();
        assertEquals("各区域金额", edit.getModel().getValue("question"));
        Host.setValue(edit, "question", "各区域销售金额");
        Host.operate(edit, "savecase");
        // Editing replaces the case's row in the theme instead of adding one, so the count stays
        // 1.
        assertEquals(1, theme.getModel().getEntryRowCount("caseset_entryentity"));
        assertEquals("各区域销售金额", theme.getModel().getValue("question", 0));
    }

    @Test
    void aQueryWrittenOverSeveralLinesRuns() {
        FormView caseSet = addCase(601);
        // Line breaks between clauses do not stop the query from running.
        resultText(caseSet, "select 区域, sum(金额)\nfrom 销售明细\ngroup by 区域");
        assertEquals("[[1, 华东, 150.00], [2, 华北, 80.00]]", shown(caseSet));
    }

    @Test
    void aCaseOfAMultiDataSetThemeRunsOnTheDataSetItsTableNames() {
        FormView caseSet = addCase(602);
        // On a theme with several data sets the table name has to match one of them; the inventory
        // name matches none, so the run is refused.
        assertEquals("SQL语法错误，未检测到SQL表名或查询的表名与数据集名称不一致，请调整SQL后重试",
                resultText(caseSet, "select 区域, 目标 from 库存"));
        resultText(caseSet, "select 区域, 目标 from 销售目标");
        assertEquals("[[1, 华东, 120.00], [2, 华北, 90.00]]", shown(caseSet));
    }

    @Test
    void unsafeOrWrongSqlIsRefusedBeforeItRuns() {
        FormView caseSet = addCase(601);
        assertEquals("没有可执行的SQL语句", resultText(caseSet, " "));
        // The query itself is short, but the 2000 trailing spaces count toward the length limit
        // and get it refused.
        assertEquals("SQL超长,请修改后再点击保存", resultText(caseSet, "select 区域 from 销售明细 " + " ".repeat(2000)));
        // System tables, star selects, a second statement that deletes, and a table name no data
        // set has are each refused with their own message.
        assertEquals("查询语句中包含数据库系统自带的表，查询语句禁止执行.", resultText(caseSet, "select name from sys.tables"));
        assertEquals("不允许使用 * 查询所有列，必须指定具体列名", resultText(caseSet, "select * from 销售明细"));
        assertEquals("SQL 包含未经授权的操作：【delete】，无权限执行该操作", resultText(caseSet, "select 区域 from 销售明细; delete from 销售明细"));
        assertEquals("SQL语法错误，查询的表名与数据集名称不一致", resultText(caseSet, "select 区域 from 库存"));
        // None of the refused queries filled the preview grid.
        assertEquals(null, shown(caseSet));
    }
}
