/*
 * Drives the theme card list over the example themes 101–104: radio filters, card search, opening
 * a card, new through the type picker, publish, offline and delete. Each test resets the host,
 * loads the themes without the enable_multi row, and reads results through the listed ids and the
 * scheme status. The properties and the enable_multi cache a test changes are cleared afterwards.
 */
package kd.ai.chatbi.plugin;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.listed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.vector.VectorServer;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.control.Search;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

/** The theme card list (filters, search, open, new through the type picker, publish, offline, delete). */
class ThemeListTest {
    /**
     * List view opened fresh before each test.
     */
    private FormView list;

    /** The themes of the example rows, without their enable_multi setting (the test of the type picker loads it). */
    static void loadThemes() {
        // Also called by SingeThemeBillPluginTest, so both classes start from the same theme rows.
        Db.loadFile(Path.of("examples/theme/rows.json"));
        Db.exec("delete from t_cbi_config where fid = 9101");
    }

    @BeforeEach
    void open() {
        Host.reset();
        loadThemes();
        list = Host.open("gai_cbi_theme_singledata_list", null);
    }

    @AfterEach
    void clear() {
        System.clearProperty("chatbi_exp_permission");
        System.clearProperty("chatbi_predata_gai_cbi_theme_singledata");
        System.clearProperty("ai.vdb.default");
        // Refreshing drops an enable_multi value cached by the type-picker test.
        ChatBiConfig.refreshConfigValueCache("enable_multi");
    }

    private List<Object> shown() {
        // Ids of the themes the list currently shows.
        return listed(list, "billlistap");
    }

    private static String status(long id) {
        return (String) Db.rows("select fstatus from t_gai_cbi_single_scheme where fid = ?", id).get(0).get("fstatus");
    }

    @Test
    void radioFiltersSearchAndCardClickOpenThemes() {
        assertEquals(List.of(101L, 102L, 103L, 104L), shown());
        // The radio buttons filter by status: only 102 is announced and only 103 is offline.
        Host.click(list, "radio_btn_announced");
        assertEquals(List.of(102L), shown());
        Host.click(list, "radio_btn_offLine");
        assertEquals(List.of(103L), shown());
        Host.click(list, "radio_btn_all");
        ((Search) list.getControl("card_searchap")).search("库存");
        assertEquals(List.of(102L, 104L), shown());

        Host.selectRows(list, "billlistap", List.of(102L));
        // Clicking the card opens the selected theme in view status.
        Host.click(list, "cardflexpanelap");
        FormView bill = Host.lastOpened();
        assertEquals("gai_cbi_theme_singledata", bill.getFormId());
        assertEquals(102L, bill.getModel().getValue("id"));
        assertEquals("VIEW", bill.getStatus().name());
    }

    @Test
    void quickSearchFiltersOnlyTheCardView() {
        ((BillList) list.getControl("billlistap")).activeView("gridview");
        ((Search) list.getControl("card_searchap")).search("库存");
        assertEquals(4, shown().size());
    }

    @Test
    void newThemeWithMultiEnabledGoesThroughTheTypePicker() {
        // With enable_multi on, "new" goes through the type picker.
        Db.load("{\"chatbi_config\": [{\"id\": 9101, \"code\": \"enable_multi\", \"value\": \"true\", \"enable\": \"1\"}]}");
        ChatBiConfig.refreshConfigValueCache("enable_multi");
        Host.operate(list, "new");
        FormView picker = Host.lastOpened();
        assertEquals("gai_cbi_select_solution", picker.getFormId());
        // Confirming without choosing a row is refused; row 0 gives a single-data-set theme.
        Host.click(picker, "btnok");
        assertEquals("请先选择你所需要使用的主题类型", picker.getMessages().get(0).text);

        Host.rowClick(picker, "entryentity1", 0);
        Host.click(picker, "btnok");
        assertTrue(picker.isClosed());
        FormView bill = Host.lastOpened();
        assertEquals("gai_cbi_theme_singledata", bill.getFormId());
        assertEquals("singleDataSet", bill.getModel().getValue("type"));
        assertEquals("单数据集", bill.getModel().getValue("scheme"));
    }

    @Test
    void publishAnnouncesTheThemeAndQueuesItsKnowledge() {
        // Publishing without a selection is refused.
        Host.click(list, "labelap_publish");
        assertEquals("请选择要发布的主题", lastMessage(list));

        Host.selectRows(list, "billlistap", List.of(101L));
        Host.click(list, "labelap_publish");
        assertEquals("announced", status(101));
        assertEquals("icon1.png", Db.rows("select fpicture from t_gai_cbi_single_scheme where fid = 101").get(0).get("fpicture"));
        assertEquals(List.of("business", "caseSet", "metric", "showConfig"),
                Db.rows("select ftype from t_gai_cbi_knowledge where fsign = '101' order by ftype").stream().map(r -> r.get("ftype")).collect(Collectors.toList()));

        // Theme 104 has the same name as the announced 102, so publishing it is refused and it
        // stays unannounced.
        Host.selectRows(list, "billlistap", List.of(104L));
        Host.click(list, "labelap_publish");
        assertEquals("已发布过名称为【库存主题】的主题，请重新命名", lastMessage(list));
        assertEquals("unannounced", status(104));
    }

    @Test
    void offlineAfterConfirmationTakesTheThemeOffline() {
        try (VectorServer server = new VectorServer("k").start()) {
            System.setProperty("ai.vdb.default", server.url());
            // A knowledge row for 102 lets the test check that going offline removes it.
            Db.exec("insert into t_gai_cbi_knowledge (fid, fsign, ftype, ffieldcode, fstatus) values (1, '102', 'metric', '', 1)");
            Host.selectRows(list, "billlistap", List.of(102L));
            Host.click(list, "labelap_offline");
            // The status changes only after the confirmation.
            assertEquals("announced", status(102));
            Host.confirm(list, true);
        }
        assertEquals("下线成功", lastMessage(list));
        assertEquals("offLine", status(102));
        // Going offline replaces the picture with the offline image.
        assertTrue(((String) Db.rows("select fpicture from t_gai_cbi_single_scheme where fid = 102").get(0).get("fpicture")).endsWith("/chatbi/images/pc/other/themeoffLine.png"));
        assertEquals(0, Db.rows("select fid from t_gai_cbi_knowledge where fsign = '102'").size());
    }

    @Test
    void deleteRemovesTheThemeAndItsInterpretations() {
        // Delete without a selection removes nothing.
        Host.click(list, "labelap_delete");
        assertEquals(4, shown().size());
        Host.selectRows(list, "billlistap", List.of(103L));
        Host.click(list, "labelap_delete");
        assertEquals(List.of(101L, 102L, 104L), shown());
        // The interpretation table is empty after 103 is deleted.
        assertEquals(0, Db.rows("select fid from t_cbi_dataset_interpretio").size());
    }

    @Test
    void presetThemesOfOthersCanBeNeitherPublishedNorDeleted() {
        // The permission switch and the preset number mark theme 101 as a preset theme of others.
        System.setProperty("chatbi_exp_permission", "true");
        System.setProperty("chatbi_predata_gai_cbi_theme_singledata", "theme20250101001");
        Host.selectRows(list, "billlistap", List.of(101L));
        Host.click(list, "labelap_publish");
        assertEquals("error: 您没有特殊数据权限(发布)。", list.getMessages().get(0).toString());
        assertEquals("unannounced", status(101));

        Host.selectRows(list, "billlistap", List.of(101L));
        Host.click(list, "labelap_delete");
        assertEquals("不允许删除预置数据", lastMessage(list));
        assertEquals(4, shown().size());

        // A batch that includes the preset theme deletes nothing, not even 102.
        Host.selectRows(list, "billlistap", List.of(102L, 101L));
        Host.click(list, "labelap_delete");
        assertEquals(4, shown().size());
    }
}
