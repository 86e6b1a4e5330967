// Stand-in for an LLM chat application server (its GET {base}/info call); not a real server.
package chatbi.servers.llm;

import chatbi.servers.LoopbackServer;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Serves GET /v1/info for the applications it is given, each keyed by its API key: the caller
 * must send "Authorization: Bearer {key}" and gets that application's info; any other key gets 401.
 */
public class ChatAppServer extends LoopbackServer {

    public ChatAppServer(Map<String, JSONObject> appsByKey) {
        server.createContext("/v1/info", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JSONObject app = auth != null && auth.startsWith("Bearer ") ? appsByKey.get(auth.substring(7)) : null;
            if (!"GET".equals(ex.getRequestMethod())) {
                reply(ex, 405, Map.of("message", "method not allowed"));
            } else if (app == null) {
                reply(ex, 401, Map.of("code", "unauthorized", "message", "Invalid API key"));
            } else {
                reply(ex, 200, app);
            }
        });
    }

    /** The API base that a connection's domain names, e.g. http://127.0.0.1:41234/v1 */
    public String apiBase() {
        return url() + "/v1";
    }
}
