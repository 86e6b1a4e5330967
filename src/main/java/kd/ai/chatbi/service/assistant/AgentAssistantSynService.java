/*
 * Fetches, over HTTP, the assistants that an access token may use in a remote business system. One
 * GET goes to the list endpoint with an optional keyword filter, and the response's status flag
 * decides between returning the data items and logging and returning null.
 */
package kd.ai.chatbi.service.assistant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Assistants that the token's user may use in a remote business system, from
 * {domain}/api/assistant/list.
 */
public class AgentAssistantSynService {
    private static final Log log = LogFactory.getLog(AgentAssistantSynService.class);

    /**
     * Each item holds logo, number, code, name, desc and assistantId (and, where the system has
     * them, introduce, selfintroduction and questions). Returns null when the system refuses the
     * request; a network failure throws. A null keyword lists all.
     */
    public List<JSONObject> getAssistantList(String domain, String accessToken, String keyword) throws Exception {
        // The keyword is URL-encoded as UTF-8; an empty keyword still sends "?keyword=", unlike
        // null.
        String query = keyword == null ? "" : "?keyword=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(domain.replaceAll("/+$", "") + "/api/assistant/list" + query))
                .timeout(Duration.ofSeconds(30))
                .header("accessToken", accessToken)
                .GET()
                .build();
        // A new client is built for each call, with 10 seconds to connect and 30 seconds for the
        // whole request.
        HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
        JSONObject result = response.statusCode() == 200 ? JSON.parseObject(response.body()) : null;
        // Both a non-200 status and a 200 body whose status flag is not true end here, and the
        // body is logged.
        if (result == null || !result.getBooleanValue("status")) {
            log.error("AgentAssistantSynService getAssistantList failed, status {}: {}", response.statusCode(), response.body());
            return null;
        }
        return result.getJSONArray("data").toJavaList(JSONObject.class);
    }
}
