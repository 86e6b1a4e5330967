package kd.ai.chatbi.service.chat.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import chatbi.servers.llm.ChatAppServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DifyAiChatServiceTest {

    /** The auth that the connection forms build from conn_domain, conn_apikey and the gateway fields. */
    private static JSONObject auth(String domain, String apiKey) {
        JSONObject auth = new JSONObject();
        auth.put("domain", domain);
        auth.put("apikey", apiKey);
        auth.put("gatewayauthtype", "header");
        auth.put("gatewayauthconfig", "{\"X-Gateway\": \"g1\"}");
        return auth;
    }

    @Test
    void readsTheInfoOfTheAppThatTheKeyOpens() {
        JSONObject app = JSON.parseObject("{\"name\": \"销售助手\", \"description\": \"问数\", \"tags\": [\"bi\"], \"mode\": \"chat\"}");
        try (ChatAppServer server = new ChatAppServer(Map.of("app-key-1", app)).start()) {
            JSONObject info = new DifyAiChatService().getInfo(auth(server.apiBase() + "/", "app-key-1"));
            assertEquals("销售助手", info.getString("name"));
            assertEquals("[\"bi\"]", info.getString("tags"));
            assertNull(new DifyAiChatService().getInfo(auth(server.apiBase(), "wrong-key")));
        }
    }

    @Test
    void anUnreachableDomainCountsAsConnectionFailed() {
        assertNull(new DifyAiChatService().getInfo(auth("http://127.0.0.1:1/v1", "app-key-1")));
    }
}
