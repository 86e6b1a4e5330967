/*
 * Drives the agent card list through the host harness over rows loaded from the example file,
 * checking which card ids show, the stored status text and the last message on the list. Each test
 * starts from a reset host with the rows reloaded and the list freshly opened. Each test ends by
 * closing every agent detail page still open, so an edit lock taken in one test cannot turn the
 * next test's pages read-only. The status and closeAgentPages helpers are static and
 * package-visible because the agent page test imports them.
 */
package kd.ai.chatbi.plugin.agent;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.listed;
import static kd.ai.chatbi.TestKit.withoutAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import kd.bos.form.control.Search;
import kd.bos.mvc.form.FormView;

/** The agent card list (browse, new on a data model, publish / offline, delete, copy). */
class CbiAgentListPluginTest {
    /**
     * Opened anew before every test; the helpers below and all list assertions act on this view.
     */
    private FormView list;

    @BeforeEach
    void open() {
        // Reset runs before loading so no rows, locks or views survive from an earlier test. The
        // list must be opened after loading, because opening it is what purges stale temp agents,
        // as the first test checks.
        Host.reset();
        Db.loadFile(Path.of("examples/agent/rows.json"));
        list = Host.open("cbi_agent_base_list", null);
    }

    /**
     * Runs even when an assertion failed, so a page left open by a failing test still gives up its
     * lock.
     */
    @AfterEach
    void clear() {
        closeAgentPages();
    }

    /** Closes the agents' pages still open, as the user does (their edit locks are released). */
    static void closeAgentPages() {
        // The opened views are copied first so that closing a view, which may change the host's
        // own list, does not disturb the walk. Pages already closed are skipped so none is closed
        // twice.
        new ArrayList<>(Host.opened()).stream().filter(v -> "chatbi_agent_detail".equals(v.getFormId()) && !v.isClosed()).forEach(Host::close);
    }

    private List<Object> shown() {
        // Ids of the cards in display order; tests compare against exact lists, so order counts as
        // well as content.
        return listed(list, "billlistap");
    }

    /**
     * Gives null when no base row has the id, which tests use to prove a purge or delete;
     * otherwise the raw text, such as temp, unannounced, announced or offline.
     */
    static String status(long id) {
        List<?> rows = Db.rows("select fstatus from t_cbi_agent_base where fid = ?", id);
        return rows.isEmpty() ? null : (String) ((java.util.Map<?, ?>) rows.get(0)).get("fstatus");
    }

    private void select(long id) {
        // Selection is by agent id, not by row index.
        Host.selectRows(list, "billlistap", List.of(id));
    }

    @Test
    void openingPurgesStaleTempAgentsFiltersSearchesAndOpensACard() {
        // the temp agent of 2024 was purged on opening, with its configuration
        assertEquals(null, status(9004));
        // With the temp agent gone, the three remaining agents show in id order.
        assertEquals(List.of(9001L, 9002L, 9003L), shown());
        // The offline filter leaves only 9003. Switching back to all before searching means the
        // search text alone narrows the list to 9002.
        Host.click(list, "radio_btn_offline");
        assertEquals(List.of(9003L), shown());
        Host.click(list, "radio_btn_all");
        ((Search) list.getControl("card_searchap")).search("财务");
        assertEquals(List.of(9002L), shown());
        Host.operate(list, "refresh");
        assertEquals("刷新成功。", lastMessage(list));

        // Selecting a card and then clicking its panel opens the detail page, which the test then
        // finds among opened views by form id.
        select(9002);
        Host.click(list, "cardflexpanelap3");
        FormView detail = Host.opened().stream().filter(v -> "chatbi_agent_detail".equals(v.getFormId())).findFirst().get();
        // opened for viewing, the free edit lock turns it into EDIT
        assertEquals("EDIT", detail.getFormShowParameter().getCustomParam("operate"));
        assertEquals("财务助手", detail.getModel().getValue("agentname"));
    }

    @Test
    void newAgentOnAnAnnouncedDataModelIsKeptOnlyWhenSaved() {
        // An unannounced model is added so the picker can be shown to offer only the announced
        // model 4001.
        Db.load("{\"cbi_agent_datamodel\": [{\"id\": 4002, \"name\": \"草稿模型\", \"status\": \"unannounced\"}]}");
        Host.operate(list, "new");
        FormView picker = Host.lastOpened();
        assertEquals(List.of(4001L), listed(picker, "billlistap"));
        Host.selectRows(picker, "billlistap", List.of(4001L));
        Host.operate(picker, "returndata");

        FormView detail = Host.opened().stream().filter(v -> "chatbi_agent_detail".equals(v.getFormId())).findFirst().get();
        // The new agent's id is kept in the detail page's cache. Its base row already exists, with
        // temp status, before anything is saved.
        long id = Long.parseLong(detail.getPageCache().get("base_agentBaseId"));
        assertEquals("temp", status(id));
        assertEquals(4001L, Db.rows("select fdatamodel from t_cbi_agent_base where fid = ?", id).get(0).get("fdatamodel"));
        // the data model's dimension comes before its metric
        assertEquals(List.of("dimension", "measure"), Db.rows("select e.findextype from t_cbi_agent_biz_namecf e join t_cbi_agent_bizdata b on e.fid = b.fid"
                + " where b.fagentbaseid = ? order by e.fseq", id).stream().map(r -> r.get("findextype")).collect(Collectors.toList()));
        // Saving turns temp into unannounced; that status is what keeps the row when the page is
        // later closed.
        Host.operate(detail, "save");
        assertEquals("unannounced", status(id));

        // a second new agent that is closed unsaved leaves nothing behind
        Host.operate(list, "new");
        picker = Host.lastOpened();
        Host.selectRows(picker, "billlistap", List.of(4001L));
        Host.operate(picker, "returndata");
        // Closed pages and the first agent's page are excluded so the second new agent's page is
        // the one picked.
        FormView unsaved = Host.opened().stream().filter(v -> "chatbi_agent_detail".equals(v.getFormId()) && !v.isClosed() && v != detail).findFirst().get();
        long other = Long.parseLong(unsaved.getPageCache().get("base_agentBaseId"));
        assertEquals("temp", status(other));
        // Closing the unsaved page removes the temp base row and its data configuration rows.
        Host.close(unsaved);
        assertEquals(null, status(other));
        assertEquals(0, Db.rows("select fid from t_cbi_agent_dataconfig where fagentbaseid = ?", other).size());
    }

    @Test
    void publishAndTakeOfflineFromTheCards() {
        // Try-with-resources closes the store even when an assertion fails. The last two
        // assertions run after it closes, on state the confirm already wrote.
        try (EmbeddingStore store = new EmbeddingStore()) {
            // no admin, and a data rule that reaches only agents of user 2
            withoutAdmin("{\"entity\": \"cbi_agent_base\", \"filter\": [\"creatorid\", \"=\", 2]}", null, () -> {
                select(9002);
                Host.click(list, "labelap_announced");
            });
            assertEquals("您没有权限发布该智能体。", lastMessage(list));
            assertEquals("unannounced", status(9002));

            // Selection is set again before every action; the test does not count on it surviving
            // a previous operation.
            select(9002);
            Host.click(list, "labelap_announced");
            assertEquals("发布成功。", lastMessage(list));
            assertEquals("announced", status(9002));
            // A successful publish stamps a synchronization time on the agent's data configuration
            // row.
            assertTrue(Db.rows("select fsynchronizationtime from t_cbi_agent_dataconfig where fagentbaseid = 9002").get(0).get("fsynchronizationtime") != null);
            select(9002);
            Host.click(list, "labelap_announced");
            assertEquals("智能体是【已发布】状态，无需发布。", lastMessage(list));

            select(9003);
            // Taking an already offline agent offline is refused at once, without asking to
            // confirm.
            Host.operate(list, "offline");
            assertEquals("智能体是【已下线】状态，无需下线。", lastMessage(list));
            select(9001);
            // For an announced agent the list first asks for confirmation naming the agent, and
            // only a positive confirm takes it offline.
            Host.operate(list, "offline");
            assertEquals("下线后用户将不能继续使用该智能体，请确定是否需要下线【销售助手】？", lastMessage(list));
            Host.confirm(list, true);
        }
        assertEquals("下线成功。", lastMessage(list));
        assertEquals("offline", status(9001));
    }

    @Test
    void deleteRemovesAnAgentWithItsConfigurationButNoAnnouncedOne() {
        // A rule row bound to 9003 is added so the delete can be shown to remove the agent's rules
        // too.
        Db.load("{\"chatbi_agent_rules\": [{\"id\": 9601, \"agentid\": 9003, \"rulename\": \"NA\"}]}");
        select(9001);
        // An announced agent cannot be deleted; the user is told to take it offline first.
        Host.operate(list, "donothing_del");
        assertEquals("已发布智能体不允许删除，请先下架再删除。", lastMessage(list));

        select(9003);
        Host.operate(list, "donothing_del");
        assertEquals("删除【库存助手】后将无法恢复，确定要删除吗？", lastMessage(list));
        Host.confirm(list, true);
        assertEquals("删除成功。", lastMessage(list));
        assertEquals(null, status(9003));
        // Each configuration table is checked for leftovers, with the table name passed as the
        // assertion message so a failure names the table.
        for (String table : new String[]{"t_cbi_agent_dataconfig", "t_cbi_agent_bizdata", "t_cbi_advanced_settings", "t_cbi_agent_baseinfo"}) {
            assertEquals(0, Db.rows("select fid from " + table + " where fagentbaseid = 9003").size(), table);
        }
        assertEquals(0, Db.rows("select fid from t_cbi_agent_rule where fid = 9601").size());
        // The deleted agent no longer appears among the cards.
        assertEquals(List.of(9001L, 9002L), shown());
    }

    @Test
    void copyGetsTheNextNumberedName() {
        // With no card selected, copy stops with a request to pick one row.
        Host.operate(list, "labelap_copy");
        assertEquals("请选择一条数据。", lastMessage(list));

        // Because a copy with suffix (4) already exists, copying 9002 is expected to take suffix
        // 5. The expected name has no space before the bracket, unlike the seeded one.
        Db.load("{\"cbi_agent_base\": [{\"id\": 9005, \"name\": \"财务助手 (4)\", \"status\": \"offline\"}]}");
        select(9002);
        Host.operate(list, "labelap_copy");
        // The copied agent's page is either opened straight under the list or is the parent of the
        // last opened view; this picks the agent page in both cases.
        FormView copy = Host.lastOpened().getParentView() == list ? Host.lastOpened() : (FormView) Host.lastOpened().getParentView();
        assertEquals("财务助手(5)", copy.getModel().getValue("agentname"));
        long id = Long.parseLong(copy.getPageCache().get("base_agentBaseId"));
        // The copy gets a new number: AGENT, eight digits, then at least three more.
        assertTrue(((String) Db.rows("select fnumber from t_cbi_agent_base where fid = ?", id).get(0).get("fnumber"))
                .matches("AGENT\\d{8}\\d{3,}"));
        // Exactly one data configuration row is created for the copy.
        assertEquals(1, Db.rows("select fid from t_cbi_agent_dataconfig where fagentbaseid = ?", id).size());
    }
}
