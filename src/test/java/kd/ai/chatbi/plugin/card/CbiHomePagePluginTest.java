/*
 * Opens the home page over its own example rows and checks its lists, embedded frame source, QR
 * code data and what each quick-start click opens. The first test runs with full rights; the
 * second runs with only two permission items granted. Each test resets the host and reloads the
 * rows first.
 */
package kd.ai.chatbi.plugin.card;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.listed;
import static kd.ai.chatbi.TestKit.withoutAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.IFrame;
import kd.bos.mvc.form.FormView;

/** The home page's quick start (recent data sets and themes, import data, deploy a theme, ask, QR code). */
class CbiHomePagePluginTest {

    @BeforeEach
    void load() {
        Host.reset();
        Db.loadFile(Path.of("examples/agent/home-rows.json"));
    }

    @Test
    void quickStartOpensWhatTheUserAsksFor() {
        String contextUrl = System.getProperty("domain.contextUrl");
        // The context URL is replaced only while the page opens and put back in finally. Its
        // tenant placeholder does not appear in the expected QR code URL.
        System.setProperty("domain.contextUrl", "http://127.0.0.1:8080/{tenantCode}");
        FormView home;
        try {
            home = Host.open("cbi_home_page", null);
        } finally {
            System.setProperty("domain.contextUrl", contextUrl);
        }
        assertEquals(List.of(301L, 302L, 303L, 304L, 305L, 306L, 307L, 308L), listed(home, "billlistap1"));
        assertEquals(List.of(101L, 102L, 103L, 104L), listed(home, "billlistap"));
        // The frame source is relative: one path segment, then the web BI index page.
        assertTrue(((IFrame) home.getControl("iframeap")).getSrc().matches("\\./[^/]+/chatbi/webbi/webindex\\.html"));
        assertEquals("{\"url\":\"http://127.0.0.1:8080/chatbi/mobile.html?form=chatbi_h5_index&authflag=0\"}",
                JSON.toJSONString(((CustomControl) home.getControl("customcontrol_qrcode")).getData()));

        Host.click(home, "labelap");
        // The view opened right after the home page is the data set page, marked as a new record.
        FormView datasets = Host.opened().get(1);
        assertEquals("True", datasets.getFormShowParameter().getCustomParam("isNewAdd"));
        Host.click(home, "flexpanelap53");
        assertEquals("gai_cbi_theme_singledata", Host.lastOpened().getFormId());

        // Option 5 on the QR control hides panel flexpanelap2, and buttonap shows it again.
        Host.customEvent(home, "customcontrol_qrcode", "clickOption", "5");
        assertFalse(home.isVisible("flexpanelap2"));
        Host.click(home, "buttonap");
        assertTrue(home.isVisible("flexpanelap2"));

        Host.selectRows(home, "billlistap", List.of(102L));
        Host.click(home, "cardflexpanelap1");
        // Clicking the card of the selected theme opens that theme's record.
        assertEquals(102L, Host.lastOpened().getModel().getValue("id"));
        // The name link on row 0 of the data set list opens data set 301, the first listed.
        Host.hyperLinkClick(home, "billlistap1", "name", 0);
        assertEquals("gai_cbi_dataset", Host.lastOpened().getFormId());
        assertEquals(301L, Host.lastOpened().getModel().getValue("id"));
    }

    @Test
    void aUserNeedsThePermissionItemsOfTheQuickStart() {
        // No data rule and only the two listed items are granted: no recent data sets show, the
        // four themes still do, the data set click opens the list instead of a new record, and
        // adding a theme is refused.
        withoutAdmin(null, "[\"gai_cbi_dataset/47156aff000000ac\", \"gai_cbi_theme_singledata/47150e89000000ac\"]", () -> {
            FormView home = Host.open("cbi_home_page", null);
            assertEquals(List.of(), listed(home, "billlistap1"));
            assertEquals(4, listed(home, "billlistap").size());
            Host.click(home, "labelap");
            assertEquals("gai_cbi_dataset_list", Host.opened().get(1).getFormId());
            Host.click(home, "flexpanelap53");
            assertEquals("您没有新增主题权限操作", lastMessage(home));
        });
    }
}
