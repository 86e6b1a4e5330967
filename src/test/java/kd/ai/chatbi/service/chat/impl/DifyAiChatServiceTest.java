/*
 * Each test resets the host, fills the connection form as a Dify connection with a domain, an API
 * key and gateway headers, and runs its "connect" operation. The local ChatAppServer maps API keys
 * to app descriptions. A known key is expected to put the app's name, description and tags into
 * conn_info, one per line. A wrong key and an unreachable domain are both expected to show the
 * same failure message.
 */
package kd.ai.chatbi.service.chat.impl;

import static kd.ai.chatbi.TestKit.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Host;
import chatbi.servers.llm.ChatAppServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The connection form's test of a Dify connection. */
class DifyAiChatServiceTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static FormView connect(String domain, String apiKey) {
        FormView form = Host.open("chatbi_conn_config", null);
        Host.setValue(form, "conn_type", "dify");
        Host.setValue(form, "conn_domain", domain);
        Host.setValue(form, "conn_apikey", apiKey);
        Host.setValue(form, "conn_gatewayauthconfig", "{\"X-Gateway\": \"g1\"}");
        Host.operate(form, "connect");
        return form;
    }

    @Test
    void showsTheInfoOfTheAppThatTheKeyOpens() {
        Map<String, JSONObject> apps = Map.of("app-key-1", JSON.parseObject("{\"name\": \"销售助手\", \"description\": \"问数\", \"tags\": [\"bi\"]}"));
        try (ChatAppServer server = new ChatAppServer(apps).start()) {
            // A trailing "/" on the domain is expected to work as well as the bare base used for
            // the wrong key.
            FormView ok = connect(server.apiBase() + "/", "app-key-1");
            // Tags are expected as the JSON array text, not joined values.
            assertEquals("名称：销售助手\n描述：问数\n标签：[\"bi\"]", ok.getModel().getValue("conn_info"));

            FormView wrongKey = connect(server.apiBase(), "wrong-key");
            assertTrue(shown(wrongKey, "连接失败。"), wrongKey.getMessages().toString());
        }
    }

    @Test
    void anUnreachableDomainCountsAsConnectionFailed() {
        FormView form = connect("http://127.0.0.1:1/v1", "app-key-1");
        assertTrue(shown(form, "连接失败。"), form.getMessages().toString());
    }
}
