/*
 * Drives the role-config tab, which gives each user an identity dimension and value. Dimension
 * values are read from the model's file-source table, t_cbi_a_3. On save, the dimension tree (大区
 * above 区域) is used to store the user's superior as nested JSON, taking the 大区 value from the same
 * source row. Users are added from the user list, by bulk fill or by Excel import. Imports with
 * errors open a log form that carries the success count and the reasons.
 */
package kd.ai.chatbi.plugin.agent;

import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.mvc.form.FormView;

/** Users get an identity dimension and value (add from the user list, bulk fill, import) with its superior tree. */
class AgentRoleConfigPluginTest {

    /** Agent 1 on model 2, whose dimensions 区域 (under 大区) and 大区 read the file source 3. */
    static final String MODEL = "{\"cbi_agent_datamodel\": [{\"id\": 2, \"name\": \"m\"}],"
            + "\"cbi_agent_base\": [{\"id\": 1, \"name\": \"agent\", \"datamodel\": 2}],"
            + "\"cbi_datasource\": [{\"id\": 3, \"sourcetype\": \"2\", \"tablename\": \"t_cbi_a_3\", \"fieldmeta\": ["
            + "{\"fieldcode\": \"fcolumn0\", \"displayname\": \"区域\"}, {\"fieldcode\": \"fcolumn1\", \"displayname\": \"大区\"}]}],"
            + "\"cbi_dimension_config\": [{\"id\": 4, \"datamodelid\": 2,"
            + " \"flatdimensions\": [{\"flatdimensionname\": \"区域\", \"dimensiontype\": \"NORMAL\"}, {\"flatdimensionname\": \"大区\", \"dimensiontype\": \"NORMAL\"}],"
            + " \"dimensionbill\": [{\"dimensionname\": \"区域\", \"dimensionclass\": \"NORMAL\", \"dimensionkey\": \"fcolumn0\", \"joindataset\": 3},"
            + " {\"dimensionname\": \"大区\", \"dimensionclass\": \"NORMAL\", \"dimensionkey\": \"fcolumn1\", \"joindataset\": 3}],"
            + " \"dimensionconftree\": [{\"id\": 41, \"pid\": 0, \"dimensiontreename\": \"大区\"}, {\"id\": 42, \"pid\": 41, \"dimensiontreename\": \"区域\"}]}],"
            + "\"bos_user\": [{\"id\": 11, \"number\": \"E11\", \"name\": \"u11\"}, {\"id\": 12, \"number\": \"E12\", \"name\": \"u12\"}, {\"id\": 13, \"number\": \"E13\", \"name\": \"u13\"}],"
            + "\"cbi_agent_role_config\": [{\"id\": 5, \"agentbaseid\": 1}]}";

    /**
     * Collects the save tips of the role tab, while cell, bulk-fill and import tips stay on the
     * tab.
     */
    FormView parent;
    FormView tab;

    @BeforeEach
    void open() {
        Host.reset();
        // The source table must exist before MODEL is loaded, because data source 3 names it as
        // its table. Its two rows pair 华东 with 南方 and 华北 with 北方.
        Db.exec("create table t_cbi_a_3 (fcolumn0 varchar(20), fcolumn1 varchar(20))");
        Db.exec("insert into t_cbi_a_3 values ('华东', '南方'), ('华北', '北方')");
        Db.load(MODEL);
        parent = AgentTabs.open("cbi_agent_role_config", 5L, 1L);
        tab = Host.lastOpened();
    }

    /**
     * Clicking the value cell before a dimension is chosen only raises the "choose the dimension
     * first" tip. After 区域 is chosen, a second click fills the dropdown with that column's values.
     */
    @Test
    void addsAUserWithAnIdentityAndItsSuperior() {
        Host.operate(tab, "newentry");
        FormView users = Host.lastOpened();
        Host.selectRows(users, "billlistap", List.of(11L));
        Host.operate(users, "returndata");
        Host.cellClick(tab, "entryentity", "dimensionvalue", 0, false);
        Host.setValue(tab, "dimension", "区域", 0);
        Host.cellClick(tab, "entryentity", "dimensionvalue", 0, false);
        // The two items may come in either order, so the check swaps them into a fixed order
        // before comparing.
        assertEquals("items [华东=华东, 华北=华北]", tab.getControl("dimensionvalue").toString().replace("华北=华北, 华东=华东", "华东=华东, 华北=华北"));
        Host.setValue(tab, "dimensionvalue", "华东", 0);
        Host.operate(tab, "save");

        assertEquals("[tip: 请先选择所属维度]", tab.getMessages().toString());
        // The superior JSON nests 大区 = 南方 under 区域 = 华东. This follows the tree, where node 42 (区域)
        // has parent 41 (大区), and uses the source row that holds 华东.
        assertEquals(List.of(Map.of("fuserid", 11L, "fdimension", "区域", "fdimensionvalue", "华东",
                "fsuperior", "{\"dimension\":\"区域\",\"superior\":{\"dimension\":\"大区\",\"value\":\"南方\"},\"value\":\"华东\"}")),
                Db.rows("select fuserid, fdimension, fdimensionvalue, fsuperior from t_cbi_role_config"));
    }

    /**
     * The first bulk fill has no selected row, so it only tips. After row 0 is clicked, its
     * dimension and value are copied to row 1, but the user is not. The two saves therefore fail
     * first on all three fields and then on the user alone. The size check shows that bulk fill
     * adds nothing to the parent.
     */
    @Test
    void bulkFillAndSaveNeedTheirInput() {
        tab.getModel().batchCreateNewEntryRow("entryentity", 2);
        Host.setValue(tab, "userid", 11L, 0);
        Host.setValue(tab, "dimension", "大区", 0);
        Host.setValue(tab, "dimensionvalue", "北方", 0);
        Host.operate(tab, "bulkfill");
        Host.operate(tab, "save");
        Host.rowClick(tab, "entryentity", 0);
        Host.operate(tab, "bulkfill");
        Host.operate(tab, "save");

        assertEquals("[tip: 请选择一条数据进行批量填充。]", tab.getMessages().toString());
        List<FormView.Message> saveTips = parent.getMessages();
        assertEquals(2, saveTips.size(), "bulk fill runs no save check");
        assertEquals("tip: 请按要求填写\"用户\"、\"选择身份所属维度\"、\"选择用户身份信息\"", saveTips.get(0).toString());
        assertEquals("tip: 请按要求填写\"用户\"", saveTips.get(saveTips.size() - 1).toString());
        assertEquals("北方", tab.getModel().getValue("dimensionvalue", 1));
        assertEquals(0, Db.rows("select * from t_cbi_role_config").size());
    }

    /**
     * Excel row numbers count the header as row 1. Only row 2 matches. Row 3's value 西北 is not a
     * value of 区域, row 4's dimension 部门 does not exist, and row 5's job number E99 finds no user.
     * Because some rows failed, the result is shown in the import log form rather than as a tip.
     */
    @Test
    void importAddsTheMatchingUsersAndReportsTheOthers() throws IOException {
        Host.upload(tab, "advcontoolbarap", "import", Map.of("roles.xlsx", xlsx(
                new String[]{"选择身份所属维度", "工号", "选择用户身份信息"},
                new String[]{"区域", "E11", "华北"},
                new String[]{"区域", "E12", "西北"},
                new String[]{"部门", "E13", "华北"},
                new String[]{"区域", "E99", "华北"})));
        FormView log = Host.lastOpened();
        assertEquals("gai_cbi_theme_import_log", log.getFormId());
        Map<?, ?> data = (Map<?, ?>) log.getFormShowParameter().getCustomParam("data");
        assertEquals(1, data.get("successRows"));
        assertEquals("表格第3行的用户身份信息与所属维度不匹配；\n表格第4行的身份所属维度不存在；\n表格第5行的用户身份信息未在系统中检索到；", data.get("reason"));
        assertEquals("u11 区域 华北", tab.getModel().getEntryEntity("entryentity").get(0).getDynamicObject("userid").getString("name")
                + " " + tab.getModel().getValue("dimension", 0) + " " + tab.getModel().getValue("dimensionvalue", 0));
    }

    /**
     * The existing empty row 0 is kept, and the imported user is appended as row 1. A fully
     * successful import ends with a success tip and opens no log form.
     */
    @Test
    void importBesideARowWithoutAUser() throws IOException {
        tab.getModel().createNewEntryRow("entryentity");
        Host.upload(tab, "advcontoolbarap", "import", Map.of("roles.xlsx", xlsx(
                new String[]{"选择身份所属维度", "工号", "选择用户身份信息"}, new String[]{"区域", "E11", "华北"})));
        assertEquals("[success: 导入成功。]", tab.getMessages().toString());
        assertEquals("u11", tab.getModel().getEntryEntity("entryentity").get(1).getDynamicObject("userid").getString("name"));
    }
}
