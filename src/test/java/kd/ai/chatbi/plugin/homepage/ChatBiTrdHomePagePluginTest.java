/*
 * Opens chatbi_trd_home_page for an app id and reads the iframe src. Without a trd_webchat_path
 * config, the src is a relative default path ending in webindex.html followed by ?appId=. Once a
 * configured path that already has a query string is loaded and the cached value refreshed, the
 * app id is appended with & instead.
 */
package kd.ai.chatbi.plugin.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;

/** The app's chat page gets the app id joined with ? or, after a query string, with &. */
class ChatBiTrdHomePagePluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // Config values are cached, so the cache is refreshed to drop any path left by an earlier
        // test.
        ChatBiConfig.refreshConfigValueCache("trd_webchat_path");
    }

    private static String open(String appId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("chatbi_trd_home_page");
        p.setAppId(appId);
        return Host.show(null, p).<IFrame>getControl("iframeap").getSrc();
    }

    @Test
    void appIdJoinsThePath() {
        assertTrue(open("app1").matches("\\./[^/]+/chatbi/webbi/webindex\\.html\\?appId=app1"));
        Db.load("{\"chatbi_config\": [{\"id\": 1, \"code\": \"trd_webchat_path\", \"value\": \"https://chat.test/trd?lang=en\"}]}");
        // Without this refresh, the newly loaded path would not be read and the default src would
        // come back.
        ChatBiConfig.refreshConfigValueCache("trd_webchat_path");
        assertEquals("https://chat.test/trd?lang=en&appId=app2", open("app2"));
    }
}
