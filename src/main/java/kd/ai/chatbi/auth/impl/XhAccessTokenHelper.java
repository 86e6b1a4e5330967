/*
 * Fetches an access token from a remote system by posting a JSON body with the caller's appId,
 * appSecret, accountId and phone to the domain's /api/auth/token endpoint, then reading
 * data.accessToken from the reply. The one method builds the request, sends it synchronously on a
 * fresh HttpClient, and treats a non-200 status, a false status flag or a missing data object
 * alike: it logs the status and body and returns null.
 */
package kd.ai.chatbi.auth.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Access token of a remote business system: the app id and secret, the data centre (accountId)
 * and the user's phone are sent to {domain}/api/auth/token.
 */
public class XhAccessTokenHelper {
    private static final Log log = LogFactory.getLog(XhAccessTokenHelper.class);

    /**
     * Returns the token, or null when the domain is missing or the system refuses the
     * credentials. A network failure throws.
     */
    public String getAccessToken(Map<String, Object> params) throws Exception {
        Object domain = params.get("domain");
        // A missing or blank domain returns null before any request is built, so no network call
        // is made.
        if (domain == null || domain.toString().isBlank()) {
            return null;
        }
        JSONObject body = new JSONObject();
        body.put("appId", params.get("appId"));
        body.put("appSecret", params.get("appSecret"));
        body.put("accountId", params.get("accountId"));
        body.put("phone", params.get("phone"));
        // Trailing slashes are stripped first, so a domain ending in "host///" still yields
        // "host/api/auth/token" and not a double slash.
        HttpRequest request = HttpRequest.newBuilder(URI.create(domain.toString().replaceAll("/+$", "") + "/api/auth/token"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString()))
                .build();
        // A new client is built per call; connecting may take 10 seconds and the whole exchange
        // 30, and either timeout surfaces as an exception.
        HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
        // Only a 200 reply is parsed; any other status goes straight to the failure branch with
        // the raw body logged.
        JSONObject result = response.statusCode() == 200 ? JSON.parseObject(response.body()) : null;
        // getBooleanValue reads an absent status as false, so a reply without that flag counts as
        // refusal.
        if (result == null || !result.getBooleanValue("status") || result.getJSONObject("data") == null) {
            log.error("XhAccessTokenHelper getAccessToken failed, status {}: {}", response.statusCode(), response.body());
            return null;
        }
        // Returns null when data has no accessToken key.
        return result.getJSONObject("data").getString("accessToken");
    }
}
