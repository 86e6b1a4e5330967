/*
 * Checks which address the chat forms put into their iframeap control. With no webchat_path
 * configuration row, the data query page gets a relative bundled page matched by the DEFAULT_PAGE
 * pattern. With such a row, both the web chat form and the mobile form show the row's value
 * exactly as stored.
 */
package kd.ai.chatbi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.control.IFrame;
import kd.bos.mvc.form.FormView;

/** The chat pages load webchat_path into the iframe, the bundled page when no row sets it. */
class ChatPageIframeTest {

    /** The bundled relative page (its first folder is the vendor's). */
    private static final String DEFAULT_PAGE = "\\./[^/]+/chatbi/webbi/webindex\\.html";

    @BeforeEach
    void reset() {
        Host.reset();
        // The cached webchat_path value is dropped before each test, so a row loaded by one test
        // cannot leak into the next.
        ChatBiConfig.refreshConfigValueCache("webchat_path");
    }

    private static String src(FormView view) {
        return view.<IFrame>getControl("iframeap").getSrc();
    }

    @Test
    void dataQueryPageShowsTheBundledPageWithoutSetting() {
        assertTrue(src(Host.open("cbi_data_query_page", null)).matches(DEFAULT_PAGE));
    }

    @Test
    void webChatPageShowsTheConfiguredPage() {
        Db.load("{\"chatbi_config\": [{\"id\": 1, \"code\": \"webchat_path\", \"value\": \"https://chat.test/web\"}]}");
        assertEquals("https://chat.test/web", src(Host.open("chatbi_webchat", null)));
    }

    @Test
    void mobilePageShowsTheConfiguredPage() {
        Db.load("{\"chatbi_config\": [{\"id\": 1, \"code\": \"webchat_path\", \"value\": \"https://chat.test/h5\"}]}");
        assertEquals("https://chat.test/h5", src(Host.open("chatbi_h5_index", null)));
    }
}
