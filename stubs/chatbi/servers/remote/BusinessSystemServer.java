// Stand-in for a remote business system's access-token and assistant-list API; not a real server.
package chatbi.servers.remote;

import chatbi.servers.LoopbackServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * POST /api/auth/token {appId, appSecret, accountId, phone} issues a fresh token when the secret
 * matches the app, the data centre is known and the phone is one of its users.
 * GET /api/assistant/list[?keyword=] with header accessToken lists that user's assistants, those
 * whose name holds the keyword when one is given.
 */
public class BusinessSystemServer extends LoopbackServer {
    private final Map<String, String> tokenUsers = new ConcurrentHashMap<>();

    /**
     * @param appSecrets        app id to secret
     * @param assistantsByUser  "accountId/phone" to the assistants that user may use
     */
    public BusinessSystemServer(Map<String, String> appSecrets, Map<String, List<JSONObject>> assistantsByUser) {
        server.createContext("/api/auth/token", ex -> {
            JSONObject in = JSON.parseObject(body(ex));
            String user = in.getString("accountId") + "/" + in.getString("phone");
            String secret = appSecrets.get(in.getString("appId"));
            if (secret == null || !secret.equals(in.getString("appSecret")) || !assistantsByUser.containsKey(user)) {
                reply(ex, 401, Map.of("status", false, "message", "invalid app, data centre or user"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokenUsers.put(token, user);
            reply(ex, 200, Map.of("status", true, "data", Map.of("accessToken", token)));
        });
        server.createContext("/api/assistant/list", ex -> {
            String user = tokenUsers.get(String.valueOf(ex.getRequestHeaders().getFirst("accessToken")));
            if (user == null) {
                reply(ex, 401, Map.of("status", false, "message", "invalid token"));
                return;
            }
            String q = ex.getRequestURI().getQuery();
            String keyword = q != null && q.startsWith("keyword=") ? q.substring(8) : "";
            reply(ex, 200, Map.of("status", true, "data", assistantsByUser.get(user).stream()
                    .filter(a -> a.getString("name").contains(keyword)).collect(Collectors.toList())));
        });
    }
}
