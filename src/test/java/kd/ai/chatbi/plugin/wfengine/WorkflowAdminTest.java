/*
 * Drives workflow list operations that sit behind the passphrase form chatbi_user_identify. Until
 * a valid passphrase is saved, enable, disable, delete and the other operations open that form
 * instead of acting. Once unlocked, the list still refuses presets, and deletes of workflows that
 * an enabled assistant uses directly or through another workflow's tool entry. Each test loads
 * four workflows: a preset, a sub-workflow that is a tool of a main one, the main one linked by
 * assistant 601, and a free one. Each test ends by relocking.
 */
package kd.ai.chatbi.plugin.wfengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.util.List;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Workflow administration behind the passphrase, with the preset and reference checks. */
class WorkflowAdminTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Db.load("{\"chatbi_workflow\": [{\"id\": 4000000500, \"number\": \"WF-SUMMARY\", \"name\": \"旧\", \"status\": \"1\", \"ispreset\": \"1\"},"
                + "{\"id\": 4000000501, \"number\": \"WF-SUB\", \"status\": \"1\", \"ispreset\": \"0\"},"
                + "{\"id\": 4000000502, \"number\": \"WF-MAIN\", \"status\": \"1\", \"ispreset\": \"0\", \"entryentity_tool\": [{\"tool_model\": 4000000501}]},"
                + "{\"id\": 4000000503, \"number\": \"WF-FREE\", \"status\": \"1\", \"ispreset\": \"0\"}],"
                + "\"chatbi_assistant\": [{\"id\": 4000000601, \"enable\": true, \"entryentity\": [{\"conn_workflowid\": 4000000502}]}]}");
    }

    @AfterEach
    void lock() {
        // Running remove on the identify form after every test means each test starts locked,
        // whatever the previous one unlocked.
        Host.operate(Host.open("chatbi_user_identify", null), "remove");
    }

    /** The passphrase as a user who knows it types it: the prefix and the current epoch milliseconds. */
    private static FormView enter(String passphrase) {
        // A new identify form for each call, so its messages hold only this save's result.
        FormView identify = Host.open("chatbi_user_identify", null);
        Host.setValue(identify, "useridentify", passphrase);
        Host.operate(identify, "save");
        return identify;
    }

    /**
     * A new list for each call with one row selected, so the returned list's messages belong to
     * this operation alone.
     */
    private static FormView operate(String op, long pk) {
        FormView list = Host.open("chatbi_workflow_list", null);
        Host.selectRows(list, "billlistap", List.of(pk));
        Host.operate(list, op);
        return list;
    }

    /**
     * Reads the stored status directly; the fixture starts every workflow at 1 and a successful
     * disable writes 0.
     */
    private static String status(long pk) {
        return (String) Db.rows("select fstatus from t_chatbi_workflow where fid = ?", pk).get(0).get("fstatus");
    }

    @Test
    void aWrongOrStalePassphraseIsRefusedTheRightOneUnlocksAndResetLocks() {
        // A fixed suffix and a time one hour old are both refused; only the current milliseconds
        // pass.
        assertEquals("tip: 请输入正确的口令。", enter("cbimonitor!@#123").getMessages().get(0).toString());
        assertEquals("tip: 请输入正确的口令。", enter("cbimonitor!@#" + (System.currentTimeMillis() - 3_600_000L)).getMessages().get(0).toString());
        assertEquals("success: 口令验证成功。", enter("cbimonitor!@#" + System.currentTimeMillis()).getMessages().get(0).toString());
        // Once unlocked, disable runs and no identify form appears among the list's children.
        assertFalse(operate("disable", 4000000503L).getChildren().stream().anyMatch(v -> "chatbi_user_identify".equals(v.getFormId())));

        // After relocking, enable is intercepted by the identify form, so the status stays at 0
        // from the earlier disable.
        lock();
        operate("enable", 4000000503L);
        assertEquals("chatbi_user_identify", Host.lastOpened().getFormId());
        assertEquals("0", status(4000000503L));
    }

    @Test
    void unlockedAdministrationKeepsPresetsAndReferencedWorkflows() {
        // While locked, disable opens the identify form and leaves the status at 1.
        operate("disable", 4000000503L);
        assertEquals("chatbi_user_identify", Host.lastOpened().getFormId());
        assertEquals("1", status(4000000503L));
        enter("cbimonitor!@#" + System.currentTimeMillis());

        operate("disable", 4000000503L);
        assertEquals("0", status(4000000503L));
        // Preset 500 is refused outright. 502 is linked by enabled assistant 601, and 501 is a
        // tool of 502, so both are refused as referenced; only free 503 is deleted.
        assertEquals("tip: 预置工作流不允许此操作。", operate("delete", 4000000500L).getMessages().get(0).toString());
        assertEquals("tip: 工作流【WF-MAIN】已被引用，不允许删除", operate("delete", 4000000502L).getMessages().get(0).toString());
        assertEquals("tip: 工作流【WF-SUB】已被引用，不允许删除", operate("delete", 4000000501L).getMessages().get(0).toString());
        operate("delete", 4000000503L);
        assertTrue(Db.rows("select fid from t_chatbi_workflow where fid = 4000000503").isEmpty());

        // Reloading presets rewrites the preset row, so its fixture name is replaced.
        assertEquals("success: 初始化预置工作流成功。", operate("reloadpreset", 4000000500L).getMessages().get(0).toString());
        assertEquals("问数结果总结", Db.rows("select fname from t_chatbi_workflow where fid = 4000000500").get(0).get("fname"));
        operate("new", 4000000500L);
        assertEquals("chatbi_workflow", Host.lastOpened().getFormId());
    }

    @Test
    void aWorkflowUsedByAnyEnabledAssistantIsNotDeleted() {
        // A second enabled assistant linking 503 makes the free workflow referenced, so even when
        // unlocked its delete is refused and the row stays.
        Db.load("{\"chatbi_assistant\": [{\"id\": 4000000602, \"enable\": true, \"entryentity\": [{\"conn_workflowid\": 4000000503}]}]}");
        enter("cbimonitor!@#" + System.currentTimeMillis());
        assertEquals("tip: 工作流【WF-FREE】已被引用，不允许删除", operate("delete", 4000000503L).getMessages().get(0).toString());
        assertEquals(1, Db.rows("select fid from t_chatbi_workflow where fid = 4000000503").size());
    }
}
