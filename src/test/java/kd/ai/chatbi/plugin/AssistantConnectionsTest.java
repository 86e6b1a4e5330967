/*
 * Drives the chatbi_assistant form through the test host. It adds, enables, deletes and tests rows
 * of the connection grid, works with the dialog that adds and edits a row, and uses the dialog
 * that syncs assistants from a business system into a row. Host.reset clears forms and data before
 * each test, and openWith stores one theme and the assistant ChatBI-001 with the given grid rows.
 * The form opens in view mode, so each edit starts with the modify operation. Remote calls go to a
 * ChatAppServer or BusinessSystemServer started in the test and closed by try-with-resources.
 */
package kd.ai.chatbi.plugin;

import static kd.ai.chatbi.TestKit.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.llm.ChatAppServer;
import chatbi.servers.remote.BusinessSystemServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The assistant's connections; the connection dialog; the assistant sync dialog. */
class AssistantConnectionsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Loads the stored assistant by number, so assertions see what the save wrote and not the form
     * model.
     */
    private static DynamicObject saved() {
        return BusinessDataServiceHelper.loadSingle("chatbi_assistant", new QFilter[]{new QFilter("number", "=", "ChatBI-001")});
    }

    /** One stored assistant with the given connection rows. */
    private static FormView openWith(String rows) {
        // rows is spliced as a JSON array into entryentity. Theme 401 is the record that
        // conn_theme picks refer to later.
        Db.load("{\"gai_cbi_theme_singledata\": [{\"id\": 401, \"number\": \"T1\", \"name\": \"Sales\"}],"
                + "\"chatbi_assistant\": [{\"id\": 11, \"number\": \"ChatBI-001\", \"name\": \"ChatBI\", \"enable\": true, \"entryentity\": " + rows + "}]}");
        return Host.open("chatbi_assistant", null);
    }

    @Test
    void aNewConnectionIsSavedUnderTheAssistantAndTheFormReturnsToView() {
        // modify switches to edit, and newentry adds a row whose adapt starts as agents.
        FormView v = Host.open("chatbi_assistant", null);
        assertEquals(OperationStatus.VIEW, v.getStatus());
        Host.operate(v, "modify");
        Host.operate(v, "newentry");
        assertEquals("agents", v.getModel().getValue("conn_adapt", 0));
        Host.setValue(v, "conn_name", "Sales chat app", 0);
        Host.setValue(v, "conn_domain", "http://127.0.0.1:1/v1", 0);
        Host.setValue(v, "conn_apikey", "app-key-1", 0);
        Host.setValue(v, "conn_enable", true, 0);
        // Save returns the form to view. The row stores conn_type dify although no type was set,
        // and gets a number of Connect_ plus five uppercase letters or digits.
        Host.operate(v, "save");

        assertEquals(OperationStatus.VIEW, v.getStatus());
        DynamicObject row = saved().getDynamicObjectCollection("entryentity").get(0);
        assertEquals("Sales chat app", row.getString("conn_name"));
        assertEquals("dify", row.getString("conn_type"));
        assertTrue(row.getString("conn_number").matches("Connect_[A-Z0-9]{5}"));
        assertTrue(row.getBoolean("conn_enable"));
    }

    @Test
    void onlyOneEnabledRowPerGeneralScope() {
        // C1 and C2 share the agents scope, with only C1 enabled; C3 and C4 are both enabled with
        // basic.
        FormView v = openWith("[{\"conn_number\": \"C1\", \"conn_type\": \"dify\", \"conn_adapt\": \"agents\", \"conn_enable\": true},"
                + "{\"conn_number\": \"C2\", \"conn_type\": \"dify\", \"conn_adapt\": \"agents\", \"conn_enable\": false},"
                + "{\"conn_number\": \"C3\", \"conn_type\": \"dify\", \"conn_adapt\": \"basic\", \"conn_enable\": true},"
                + "{\"conn_number\": \"C4\", \"conn_type\": \"dify\", \"conn_adapt\": \"basic\", \"conn_enable\": true}]");
        Host.operate(v, "modify");
        // Enabling C2 next to enabled C1 is refused with a message, and the value falls back to
        // false.
        Host.setValue(v, "conn_enable", true, 1);
        assertTrue(shown(v, "【适用范围】为【所有智能体】的通用配置只能启用一个。"));
        assertFalse((Boolean) v.getModel().getValue("conn_enable", 1));

        // With C2 reverted, the remaining conflict is the two enabled basic rows. Save refuses it,
        // and the form stays in edit.
        Host.operate(v, "save");
        assertTrue(shown(v, "通用配置只能设置一个"));
        assertEquals(OperationStatus.EDIT, v.getStatus());
    }

    @Test
    void deletingAsksFirstAndKeepsPresetRows() {
        // C1 is a preset row and C2 an ordinary one.
        FormView v = openWith("[{\"conn_number\": \"C1\", \"conn_type\": \"dify\", \"conn_adapt\": \"agents\", \"conn_ispreset\": \"1\"},"
                + "{\"conn_number\": \"C2\", \"conn_type\": \"dify\", \"conn_adapt\": \"agents\"}]");
        Host.operate(v, "modify");
        Host.rowClick(v, "entryentity", 0);
        // Deleting the preset row alone shows the message. With both rows selected the message
        // shows again and no confirmation is asked.
        Host.operate(v, "deleteentry");
        assertTrue(shown(v, "预置连接不允许删除。"));
        Host.selectRows(v, "entryentity", List.of(0, 1));
        Host.operate(v, "deleteentry");
        assertEquals(2, v.getMessages().stream().filter(m -> m.text.equals("预置连接不允许删除。")).count());

        // The ordinary row is only removed once the confirmation is answered yes; until then both
        // rows stay.
        Host.rowClick(v, "entryentity", 1);
        Host.operate(v, "deleteentry");
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        Host.confirm(v, true);
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("C1", v.getModel().getValue("conn_number", 0));
    }

    @Test
    void testingARowOfTheGridShowsTheAppInfo() {
        // The chat app server answers for api key k1 with this app's name, description and tags.
        Map<String, JSONObject> apps = Map.of("k1", JSON.parseObject("{\"name\": \"Sales\", \"description\": \"BI\", \"tags\": [\"bi\"]}"));
        try (ChatAppServer server = new ChatAppServer(apps).start()) {
            FormView v = openWith("[{\"conn_number\": \"C1\", \"conn_type\": \"workflowengine\", \"conn_adapt\": \"agents\"},"
                    + "{\"conn_number\": \"C2\", \"conn_type\": \"dify\", \"conn_adapt\": \"basic\", \"conn_domain\": \"" + server.apiBase() + "\", \"conn_apikey\": \"k1\"}]");
            // With no row selected the user is asked to pick one, and a workflowengine row can't
            // be tested.
            Host.operate(v, "checkconnect");
            assertTrue(shown(v, "请选择要测试连接的项。"));
            Host.rowClick(v, "entryentity", 0);
            Host.operate(v, "checkconnect");
            assertTrue(shown(v, "当前选择的连接类型不支持测试连接。"));

            Host.rowClick(v, "entryentity", 1);
            Host.operate(v, "checkconnect");
            // For the dify row the app info opens in cbi_connect_info_mes as the data parameter:
            // one labelled line each for name, description and tags, with the tags as JSON.
            assertTrue(shown(v, "连接成功。"));
            FormView info = Host.lastOpened();
            assertEquals("cbi_connect_info_mes", info.getFormId());
            assertEquals("名称：Sales\n描述：BI\n标签：[\"bi\"]", info.getFormShowParameter().getCustomParam("data"));
        }
    }

    @Test
    void theConnectionDialogAddsAndEditsAGridRow() {
        // Starts from an empty grid, so the dialog's save has to create the first row.
        FormView v = openWith("[]");
        Host.operate(v, "modify");
        // addConn opens a dialog with a generated Connect_ number. Setting adapt to specified
        // hides conn_agent.
        Host.operate(v, "addConn");
        FormView dialog = Host.lastOpened();
        assertTrue(((String) dialog.getModel().getValue("conn_number")).startsWith("Connect_"));
        Host.setValue(dialog, "conn_name", "Sales app");
        Host.setValue(dialog, "conn_type", "dify");
        Host.setValue(dialog, "conn_adapt", "specified");
        assertFalse(dialog.isVisible("conn_agent"));
        // The f7 call picks theme 401 for conn_theme.
        Host.f7(dialog, "conn_theme", 401L, -1);
        Host.setValue(dialog, "conn_domain", "http://127.0.0.1:1/v1");
        Host.operate(dialog, "save");
        // Saving and then closing the dialog writes its values into a new grid row. The theme
        // arrives as a list holding id, number and name.
        Host.close(dialog);

        assertEquals("Sales app", v.getModel().getValue("conn_name", 0));
        assertEquals("specified", v.getModel().getValue("conn_adapt", 0));
        assertEquals("[{id=401, number=T1, name=Sales}]", chatbi.host.Text.of(v.getModel().getValue("conn_theme", 0)));

        // Clicking the number link reopens that row in the dialog with its stored domain.
        Host.hyperLinkClick(v, "entryentity", "conn_number", 0);
        FormView edit = Host.lastOpened();
        assertEquals("http://127.0.0.1:1/v1", edit.getModel().getValue("conn_domain"));
        // beforeF7Select is called on the dialog's first plugin; for this row it adds no custom
        // filter to the theme picker.
        BeforeF7SelectEvent pick = new BeforeF7SelectEvent(edit.getControl("conn_theme"), null, 0, new ListShowParameter());
        ((ConnConfigPlugin) edit.getPlugins().get(0)).beforeF7Select(pick);
        assertTrue(pick.getCustomQFilters().isEmpty());
        Host.setValue(edit, "conn_name", "Sales app (EU)");
        Host.operate(edit, "save");
        Host.close(edit);
        // Saving the edit changes the same row rather than adding one, so the count stays at 1.
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("Sales app (EU)", v.getModel().getValue("conn_name", 0));
    }

    @Test
    void withoutAConnectedDataCentreTheSyncDialogListsNothingAndReturnsNothing() {
        // No data centre is loaded, so the sync dialog shows the missing-domain message, and OK
        // closes it without returning data.
        FormView v = Host.open("chatbi_assistant", null);
        Host.itemClick(v, "tbmain", "agent_assistant_sync");
        FormView sync = Host.lastOpened();
        assertTrue(shown(sync, "当前企业下暂无配置域名信息，请前往“企业ERP连接”配置域名信息。"));
        Host.click(sync, "btnok");
        assertTrue(sync.isClosed());
        assertFalse(sync.isDataReturned());
    }

    @Test
    void theSyncDialogListsTheConnectionsAssistantsAndReturnsThePickedOnesIntoTheConnection() {
        // The assistant lists are keyed by account id and phone. The server's first map pairs cbi
        // with s3cret, matching the row's conn_appid and conn_appsecret.
        Map<String, List<JSONObject>> users = Map.of(
                "1880001/13800000000", JSON.parseArray("[{\"number\": \"A1\", \"name\": \"财务助手\", \"assistantId\": \"11\"},"
                        + "{\"number\": \"A2\", \"name\": \"采购助手\", \"assistantId\": \"12\"}, {\"number\": \"A3\", \"name\": \"人事助手\", \"assistantId\": \"13\"}]", JSONObject.class),
                "1880002/13800000000", JSON.parseArray("[{\"number\": \"B1\", \"name\": \"销售助手\", \"assistantId\": \"21\"}]", JSONObject.class));
        try (BusinessSystemServer remote = new BusinessSystemServer(Map.of("cbi", "s3cret"), users).start()) {
            String url = remote.url();
            // All three centres use the same server url. Only 301 has a tenant id, and the account
            // of 303 has no entry in the server's map.
            Db.load("{\"cmapp_datacenter\": [{\"id\": 301, \"name\": \"Head office\", \"accountid\": \"1880001\", \"domain\": \"" + url + "\", \"tid\": \"T01\"},"
                    + "{\"id\": 302, \"name\": \"Branch\", \"accountid\": \"1880002\", \"domain\": \"" + url + "\"},"
                    + "{\"id\": 303, \"name\": \"Closed\", \"accountid\": \"1880003\", \"domain\": \"" + url + "\"}]}");
            // The row names account 1880002, so the dialog opens on Branch and lists its single
            // assistant.
            FormView v = openWith("[{\"conn_number\": \"Connect_ERP01\", \"conn_type\": \"agent\", \"conn_domain\": \"" + url + "\", \"conn_accountid\": \"1880002\","
                    + "\"conn_appid\": \"cbi\", \"conn_appsecret\": \"s3cret\", \"conn_phone\": \"13800000000\", \"conn_gatewayparam\": \"gw\"}]");
            Host.itemClick(v, "tbmain", "agent_assistant_sync");
            FormView sync = Host.lastOpened();
            assertEquals("Branch", sync.getModel().getValue("dcname"));
            assertEquals("销售助手", sync.getModel().getValue("name", 0));

            // Picking 303, whose account has no entry on the server, empties the list and shows
            // the connection failure message.
            Host.f7(sync, "datacenter", 303L, -1);
            assertEquals(0, sync.getModel().getEntryRowCount("entryentity"));
            assertTrue(shown(sync, "所选数据中心连接失败，请前往“企业ERP连接”检查域名信息配置是否正确。"));
            // Switching to 301 lists its three assistants, and rows 0 and 2 are picked.
            Host.f7(sync, "datacenter", 301L, -1);
            assertEquals(3, sync.getModel().getEntryRowCount("entryentity"));
            Host.selectRows(sync, "entryentity", List.of(0, 2));
            Host.click(sync, "btnok");

            // OK writes the chosen centre's account, name and domain into the row and keeps its
            // secret and gateway param. It sets conn_realnumcheck to true and stores the picked
            // assistants as a JSON array that carries the centre's tenant id.
            assertEquals("1880001", v.getModel().getValue("conn_accountid", 0));
            assertEquals("Head office", v.getModel().getValue("conn_accountname", 0));
            assertEquals(url, v.getModel().getValue("conn_domain", 0));
            assertEquals("s3cret", v.getModel().getValue("conn_appsecret", 0));
            assertEquals("gw", v.getModel().getValue("conn_gatewayparam", 0));
            assertEquals("true", v.getModel().getValue("conn_realnumcheck", 0));
            JSONArray picked = JSON.parseArray((String) v.getModel().getValue("conn_agent_assistant_sync", 0));
            assertEquals(List.of("财务助手", "人事助手"), picked.stream().map(a -> ((JSONObject) a).getString("name")).collect(Collectors.toList()));
            assertEquals("T01", picked.getJSONObject(0).getString("tenantId"));
        }
    }
}
