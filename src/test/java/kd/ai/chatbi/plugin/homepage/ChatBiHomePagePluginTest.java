/*
 * Opens chatbi_home_page under app chatbi against the home rows and checks what binding builds:
 * the chat frame src, the QR control data, the navigation tree and the card lists. Every bind also
 * sets up preset workflows in the background. clear therefore waits until t_chatbi_workflow has
 * rows, so those writes finish before the next test resets the host. Quick actions go through the
 * QR control's clickOption event and card clicks. A user without the permission items gets no
 * data-source cards and no new form.
 */
package kd.ai.chatbi.plugin.homepage;

import static kd.ai.chatbi.TestKit.await;
import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.listed;
import static kd.ai.chatbi.TestKit.withoutAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.TreeMenu;
import kd.bos.mvc.form.FormView;

/** The home page (chat frame, QR code, menu, card lists, quick start with its permission checks, preset workflows). */
class ChatBiHomePagePluginTest {

    @BeforeEach
    void load() {
        Host.reset();
        Db.loadFile(Path.of("examples/external-theme/home-rows.json"));
    }

    @AfterEach
    void clear() throws InterruptedException {
        // The custom-connection flag is a system property, so it is cleared here to keep it out of
        // later tests.
        System.clearProperty("chatbi.chatbi_custom_connection");
        awaitWorkflows();
    }

    /** Waits for the preset workflows that every bind of the page sets up in the background. */
    private static void awaitWorkflows() throws InterruptedException {
        // Polls until at least one workflow row exists; an empty table means the background setup
        // has not yet written.
        await(50, () -> !Db.rows("select fid from t_chatbi_workflow").isEmpty());
    }

    private static FormView open() {
        FormShowParameter p = Host.parameter("chatbi_home_page");
        p.setAppId("chatbi");
        return Host.show(null, p);
    }

    @Test
    void homePageShowsTheChatTheCardsAndTheMenuAndStartsTheQuickActions() throws Exception {
        FormView home = open();
        assertTrue(((IFrame) home.getControl("iframeap")).getSrc().endsWith("/chatbi/webbi/webindex.html"));
        assertEquals(Map.of("url", "http://127.0.0.1:8080/ierp/mobile.html?form=chatbi_h5_index&authflag=0"), ((CustomControl) home.getControl("customcontrol_qrcode")).getData());
        // Menu rows become a tree: 4000000811 stays top-level, and 4000000815 is nested under
        // 4000000813.
        assertEquals("[{\"children\":[],\"id\":\"4000000811\",\"text\":\"数据源\"},{\"children\":[{\"children\":[],\"id\":\"4000000815\",\"text\":\"模型配置\"}],\"id\":\"4000000813\",\"text\":\"系统配置\"}]",
                JSON.toJSONString(((TreeMenu) home.getControl("navigationbar")).getNodes()));
        assertEquals(List.of(4000000841L), listed(home, "billlistap1"));
        // Binding the page also wrote an icon path into the data model's picture field.
        assertTrue(((String) Db.rows("select fpicturefield from t_cbi_datamodel where fid = 4000000831").get(0).get("fpicturefield")).endsWith("/indicatormodel_icon.png"));

        Host.customEvent(home, "customcontrol_qrcode", "clickOption", "3");
        // Index 1 is the form that clickOption "3" opened, index 0 being the home page itself; it
        // is the model list flagged isNewAdd "True".
        FormView models = Host.opened().get(1);
        assertEquals(List.of("cbi_agent_datamodel_list", "True"), List.of(models.getFormId(), models.getFormShowParameter().getCustomParam("isNewAdd")));
        Host.selectRows(home, "billlistap1", List.of(4000000841L));
        // Clicking the card panel opens the bill of the selected card row 4000000841.
        Host.click(home, "cardflexpanelap51");
        assertEquals(4000000841L, Host.lastOpened().getModel().getValue("id"));
        awaitWorkflows();
        assertEquals(List.of(Map.of("fnumber", "WF-SUMMARY")), Db.rows("select fnumber from t_chatbi_workflow"));
    }

    @Test
    void connectionMenuShowsWhenTheTenantHasCustomConnections() {
        // Setting this property before opening adds the connection item to the navigation tree.
        System.setProperty("chatbi.chatbi_custom_connection", "true");
        assertTrue(JSON.toJSONString(((TreeMenu) open().getControl("navigationbar")).getNodes()).contains("连接配置"));
    }

    @Test
    void aUserWithoutThePermissionItemsSeesNoCardsAndCannotStartAnything() {
        // Runs as a non-admin holding only the given permission items. Cards need a permission the
        // user lacks are left empty, while billlistap1 still lists its model.
        withoutAdmin(null, "[\"cbi_datasource/47150e89000000ac\"]", () -> {
            FormView home = open();
            assertEquals(List.of(), listed(home, "billlistap2"));
            assertEquals(List.of(4000000841L), listed(home, "billlistap1"));
            int opened = Host.opened().size();
            Host.customEvent(home, "customcontrol_qrcode", "clickOption", "3");
            assertEquals("您没有新增数据模型操作权限", lastMessage(home));
            assertEquals(opened, Host.opened().size());
        });
    }
}
