/*
 * Fetches an application's info from an LLM application API. The request uses the connection's
 * domain as the base and the API key as a bearer token, and optionally adds gateway headers taken
 * from a JSON config. Every failure is logged and reported as null instead of being thrown.
 */
package kd.ai.chatbi.service.chat.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Client of a Dify LLM application: its API base is the connection's domain, its API key the
 * bearer token.
 */
public class DifyAiChatService {
    private static final Log log = LogFactory.getLog(DifyAiChatService.class);

    /**
     * GET {domain}/info. Extra gateway headers come from gatewayauthconfig, a JSON object. Returns
     * the application's info (name, description, tags ...) or null on any failure.
     */
    public JSONObject getInfo(JSONObject auth) {
        try {
            String domain = auth.getString("domain");
            // As in the assistant list call, trailing slashes on the domain are removed before
            // "/info" is appended.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(domain.replaceAll("/+$", "") + "/info"))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Bearer " + auth.getString("apikey"))
                    .GET();
            String gateway = auth.getString("gatewayauthconfig");
            if (gateway != null && !gateway.isBlank()) {
                // Each JSON entry becomes one header with its value passed through String.valueOf;
                // header() adds values, so an entry named like an existing header sends a second
                // value.
                JSON.parseObject(gateway).forEach((k, v) -> request.header(k, String.valueOf(v)));
            }
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                    .send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                log.error("DifyAiChatService getInfo failed, status {}: {}", response.statusCode(), response.body());
                return null;
            }
            return JSON.parseObject(response.body());
        } catch (Exception e) {
            log.error("DifyAiChatService getInfo failed", e);
            return null;
        }
    }
}
