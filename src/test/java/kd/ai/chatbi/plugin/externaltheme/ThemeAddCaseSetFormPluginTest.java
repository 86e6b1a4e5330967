/*
 * Each test resets the host, loads the theme rows and creates a sales table, then opens the theme
 * bill and runs addcaseset, keeping the dialog that operation opens. Tests type a question and SQL
 * into that dialog and run executesql. They then read either the preview grid or the resultpre
 * message. formatsql and savecase carry a case back into the theme's first entry row. Refusals
 * show up in the operation result, the dialog's last message, or a case table that stays empty.
 */
package kd.ai.chatbi.plugin.externaltheme;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

/** A case of an external theme, checked and previewed on the theme's data set, formatted and returned. */
class ThemeAddCaseSetFormPluginTest {
    private FormView theme;
    private FormView dialog;

    @BeforeEach
    void open() {
        Host.reset();
        Db.loadFile(Path.of("examples/external-theme/rows.json"));
        Db.exec("create table t_sales19 (fregion varchar(20), famount decimal(10, 2))");
        // Two 华东 rows sum to 150 and one 华北 row gives 80, which is why the preview reads [1, 华东,
        // 150.00], [2, 华北, 80.00]; the leading 1 and 2 number the preview rows.
        Db.exec("insert into t_sales19 values ('华东', 100), ('华东', 50), ('华北', 80)");
        theme = Host.openBill("cbi_theme_external", ExternalThemeFormPluginTest.THEME);
        Host.operate(theme, "addcaseset");
        // The dialog is taken right after addcaseset, because that operation is what opens it.
        dialog = Host.lastOpened();
    }

    /**
     * sqlarea is a CodeEdit, so its text is set on the control rather than through Host.setValue.
     */
    private void sql(String text) {
        ((CodeEdit) dialog.getControl("sqlarea")).setText(text);
    }

    @Test
    void previewedCaseIsFormattedAndAddedToTheTheme() {
        Host.setValue(dialog, "question", "各区域销售额");
        // The query names the data set 销售 and its column captions, not t_sales19; the table name
        // must equal the data set name.
        sql("select 区域, sum(金额) from 销售 group by 区域");
        Host.operate(dialog, "executesql");
        assertEquals("[[1, 华东, 150.00], [2, 华北, 80.00]]", String.valueOf(((EntryGrid) dialog.getControl("resultpreentity")).getClientData().get("rows")));
        // formatsql runs before savecase, so the stored expectedsql is the reformatted text
        // starting "select\n  区域,".
        Host.operate(dialog, "formatsql");
        Host.operate(dialog, "savecase");
        assertTrue(dialog.isClosed());
        assertEquals("各区域销售额", theme.getModel().getValue("question", 0));
        assertTrue(((String) theme.getModel().getValue("expectedsql", 0)).startsWith("select\n  区域,"));
    }

    @Test
    void aQueryWrittenOverSeveralLinesRuns() {
        sql("select 区域, sum(金额)\nfrom 销售\ngroup by 区域");
        Host.operate(dialog, "executesql");
        assertEquals("[[1, 华东, 150.00], [2, 华北, 80.00]]", String.valueOf(((EntryGrid) dialog.getControl("resultpreentity")).getClientData().get("rows")));
    }

    @Test
    void aDataSetNameWithCapitalsIsComparedAsTyped() {
        // The theme is reopened after the data set is renamed, so a new dialog sees the name
        // Returns. "Returns" then runs and "returns" is refused, which shows the comparison is
        // case-sensitive.
        Db.exec("update t_gai_cbi_dataset set fname = 'Returns' where fid = 4000000301");
        theme = Host.openBill("cbi_theme_external", ExternalThemeFormPluginTest.THEME);
        Host.operate(theme, "addcaseset");
        dialog = Host.lastOpened();
        sql("select 区域, sum(金额) from Returns group by 区域");
        Host.operate(dialog, "executesql");
        assertEquals("[[1, 华东, 150.00], [2, 华北, 80.00]]", String.valueOf(((EntryGrid) dialog.getControl("resultpreentity")).getClientData().get("rows")));
        sql("select 区域 from returns");
        Host.operate(dialog, "executesql");
        assertEquals("SQL语法错误，查询的表名与数据集名称不一致", dialog.getModel().getValue("resultpre"));
    }

    @Test
    void wrongTablesAndMissingTextAreRefused() {
        sql("select 区域 from 库存");
        Host.operate(dialog, "executesql");
        assertEquals("SQL语法错误，查询的表名与数据集名称不一致", dialog.getModel().getValue("resultpre"));
        sql("select * from information_schema.tables");
        // A system table fails the whole operation with a message, whereas a wrong table only
        // writes the refusal into resultpre.
        assertFalse(Host.operate(dialog, "executesql").isSuccess());
        assertEquals("查询语句中包含数据库系统自带的表，查询语句禁止执行.", lastMessage(dialog));
        sql("select 区域 from 销售");
        // Saving without a question is refused, and the case table must stay empty afterwards.
        assertFalse(Host.operate(dialog, "savecase").isSuccess());
        assertEquals("用户问题不允许为空", lastMessage(dialog));
        assertEquals(List.of(), Db.rows("select fid from t_cbi_theme_external_caseset"));
    }

    @Test
    void aThemeWithoutDataSetOpensNoCaseDialog() {
        // With fdataset set to 0 the theme has no data set. addcaseset then only shows a message,
        // and the count of opened forms must not grow.
        Db.exec("update t_cbi_theme_external set fdataset = 0 where fid = 4000000102");
        FormView other = Host.openBill("cbi_theme_external", 4000000102L);
        int opened = Host.opened().size();
        Host.operate(other, "addcaseset");
        assertEquals("请先选择数据集后，再配置案例集", lastMessage(other));
        assertEquals(opened, Host.opened().size());
    }
}
