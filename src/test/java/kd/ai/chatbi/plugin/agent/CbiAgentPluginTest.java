/*
 * Opens single agent pages directly, with the custom parameters the list passes, then edits,
 * saves, publishes, takes offline, renames and picks logos, checking messages and stored rows.
 * Every test gets a reset host, the shared example rows and a new embedding store. Afterwards the
 * store is closed and every open agent page is closed, so the edit lock on an agent is freed for
 * the next test. Tab pages are separate views whose ids the detail page caches under the tab key,
 * so a tab is selected before its view is looked up.
 */
package kd.ai.chatbi.plugin.agent;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.plugin.agent.CbiAgentListPluginTest.closeAgentPages;
import static kd.ai.chatbi.plugin.agent.CbiAgentListPluginTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.form.FormView;

/** An agent's page (open with its lock, edit and save all tabs, publish / offline, rename and logo). */
class CbiAgentPluginTest {
    /**
     * Created per test; the photo test seeds searchable photo entries through its server.
     */
    private EmbeddingStore store;

    @BeforeEach
    void setUp() {
        Host.reset();
        Db.loadFile(Path.of("examples/agent/rows.json"));
        store = new EmbeddingStore();
    }

    @AfterEach
    void tearDown() {
        store.close();
        closeAgentPages();
    }

    private static FormView open(long id) {
        // The request asks for VIEW; tests expect EDIT back once the page takes the free edit
        // lock, and VIEW when the lock is held or the agent is preset.
        return Host.open("chatbi_agent_detail", Map.of("agentList_selectAgentBaseId", id, "operate", "VIEW",
                "agentList_operationType", "openAgent"));
    }

    private static FormView tab(FormView detail, String tabKey) {
        // The key must name a tab that has already been selected, as editAcrossTabsAndSave does
        // before using it.
        return Host.view(detail.getPageCache().get(tabKey));
    }

    @Test
    void editAcrossTabsAndSave() {
        FormView detail = open(9002);
        assertEquals("EDIT", detail.getFormShowParameter().getCustomParam("operate"));
        Host.tabSelect(detail, "tabap", "tab_agent_base_info");
        FormView baseInfo = tab(detail, "tab_agent_base_info");
        // The new entry row is row 0, which the next call fills.
        baseInfo.getModel().createNewEntryRow("entryentity");
        Host.setValue(baseInfo, "recommendedqueries", "本月各区域金额", 0);
        // leaving a changed tab saves the agent
        Host.tabSelect(detail, "tabap", "tab_agent_role_config");
        assertEquals("保存成功。", lastMessage(detail));
        assertEquals(List.of(Map.of("frecommendedqueries", "本月各区域金额")),
                Db.rows("select frecommendedqueries from t_cbi_recommend_queries where fid = 9502"));

        // A name made of one space counts as empty.
        Host.setValue(detail, "agentname", " ");
        Host.operate(detail, "save");
        assertEquals("保存失败,智能体名称不能为空！", lastMessage(detail));
        // This name belongs to agent 9001, so the save is refused as a duplicate.
        Host.setValue(detail, "agentname", "销售助手");
        Host.operate(detail, "save");
        assertEquals("保存失败,名称重复【销售助手】！", lastMessage(detail));
        // Going back to the agent's own name saves, and saving leaves the status unannounced.
        Host.setValue(detail, "agentname", "财务助手");
        Host.operate(detail, "save");
        assertEquals("保存成功。", lastMessage(detail));
        assertEquals("unannounced", status(9002));
    }

    @Test
    void aClearedNewNameIsRefusedOnSave() {
        FormView detail = open(9002);
        // The name is cleared through the rename field, and a logo upload comes in between, yet
        // the save still refuses the empty name.
        Host.click(detail, "editname");
        Host.setValue(detail, "newname", null);
        Host.customEvent(detail, "agent_logo", "uploadPhoto", "{\"file\": \"logo.png\"}");
        Host.operate(detail, "save");
        assertEquals("保存失败,智能体名称不能为空！", lastMessage(detail));
    }

    @Test
    void anAgentLockedByAnotherUserOrPresetOpensForViewing() {
        // User 2 takes the modify lock before the page opens, so the page cannot get it and opens
        // for viewing with a message naming that user.
        DataMutex.create().require("chatbi_agent_detail", "9002", "modify", "2");
        try {
            FormView detail = open(9002);
            assertEquals("VIEW", detail.getFormShowParameter().getCustomParam("operate"));
            assertEquals("该智能体正在被用户u2编辑，请稍后再试", lastMessage(detail));
            // Trying to modify while the lock is held is refused again.
            Host.operate(detail, "modify");
            assertEquals("该数据模型正在被用户u2编辑，请稍后再试", lastMessage(detail));
        } finally {
            // Released in finally so a failed assertion does not leave 9002 locked for later
            // tests.
            DataMutex.create().release("chatbi_agent_detail", "9002", "2");
        }
        // A preset agent (fpredata '1') opens for viewing even though no one holds its lock.
        Db.exec("update t_cbi_agent_base set fpredata = '1' where fid = 9003");
        assertEquals("VIEW", open(9003).getFormShowParameter().getCustomParam("operate"));
    }

    @Test
    void publishAndTakeOfflineFromTheAgentsPage() {
        FormView detail = open(9002);
        Host.operate(detail, "release");
        assertEquals("发布成功。", lastMessage(detail));
        assertEquals("announced", status(9002));
        // Publishing writes at least one rule row for the agent.
        assertTrue(Db.rows("select fid from t_cbi_agent_rule where fagentid = 9002").size() > 0);
        Host.operate(detail, "release");
        assertEquals("该智能体已发布,无需再次发布！", lastMessage(detail));

        Host.operate(detail, "offline");
        // Taking it offline from the page asks first; the confirm is what applies it.
        Host.confirm(detail, true);
        assertEquals("下线成功。", lastMessage(detail));
        assertEquals("offline", status(9002));
        Host.operate(detail, "offline");
        assertEquals("该智能体已下线,无需再次下线！", lastMessage(detail));
    }

    @Test
    void renameAndTakeARecommendedPhoto() {
        // Two photo rows, each seeded into the store with search text, so a name search can match
        // both.
        Db.load("{\"cbi_agent_photo\": [{\"id\": 9702, \"number\": \"P02\", \"photo\": \"QkJC\"}, {\"id\": 9703, \"number\": \"P03\", \"photo\": \"Q0ND\"}]}");
        store.server.seed("chatbi_photo", "9702", "财务 报表 分析", Map.of());
        store.server.seed("chatbi_photo", "9703", "财务 账本", Map.of());
        FormView detail = open(9002);
        Host.click(detail, "editname");
        Host.setValue(detail, "newname", "财务分析助手");
        // The rename field is mirrored into agentname at once, before any save.
        assertEquals("财务分析助手", detail.getModel().getValue("agentname"));

        Host.customEvent(detail, "agent_logo", "searchPhoto", "{\"agentName\": \"财务分析助手\"}");
        String photo = ((Map<?, ?>) ((kd.bos.ext.form.control.CustomControl) detail.getControl("agent_logo")).getData()).get("agentSrc").toString();
        assertEquals("data:image/png;base64,QkJC", photo);
        // The same search run again is expected to give the second photo, so repeated searches
        // move through the matches in turn.
        Host.customEvent(detail, "agent_logo", "searchPhoto", "{\"agentName\": \"财务分析助手\"}");
        assertEquals("data:image/png;base64,Q0ND", ((Map<?, ?>) ((kd.bos.ext.form.control.CustomControl) detail.getControl("agent_logo")).getData()).get("agentSrc"));
        // Confirming with the first photo's data URL makes the save store it, together with the
        // new name, on the base row.
        Host.customEvent(detail, "agent_logo", "confirm", "{\"agentSrc\": \"" + photo + "\", \"agentName\": \"财务分析助手\"}");
        Host.operate(detail, "save");
        assertEquals(List.of(Map.of("fname", "财务分析助手", "fpicturefield", photo)),
                Db.rows("select fname, fpicturefield from t_cbi_agent_base where fid = 9002"));
    }
}
