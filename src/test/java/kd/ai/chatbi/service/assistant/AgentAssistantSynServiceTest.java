/*
 * Exercises the two-step remote flow against a local BusinessSystemServer, which knows one app id
 * with its secret and a set of users, each keyed by account id and phone joined with "/".
 * XhAccessTokenHelper turns the request parameters into a token, and AgentAssistantSynService
 * lists that user's assistants, optionally narrowed by a name fragment. Bad credentials and bad
 * tokens are expected to come back as null. A user with no assistants is expected to give an empty
 * list, and only an unreachable domain is expected to throw.
 */
package kd.ai.chatbi.service.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.servers.remote.BusinessSystemServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.chatbi.auth.impl.XhAccessTokenHelper;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import org.junit.jupiter.api.Test;

/** Token, then assistant list, the way the assistant sync form asks the remote business system. */
class AgentAssistantSynServiceTest {

    /**
     * Builds the parameter map the token helper reads. Only domain and secret vary between calls;
     * the phone and account id select the first registered user.
     */
    private static Map<String, Object> params(String domain, String secret) {
        Map<String, Object> params = new HashMap<>();
        params.put("domain", domain);
        params.put("phone", "13800000000");
        params.put("appId", "cbi");
        params.put("appSecret", secret);
        params.put("accountId", "1001");
        return params;
    }

    @Test
    void listsTheAssistantsOfTheUserBehindTheToken() throws Exception {
        List<JSONObject> mine = List.of(
                JSON.parseObject("{\"number\": \"A1\", \"code\": \"a1\", \"name\": \"财务助手\", \"desc\": \"d\", \"assistantId\": \"11\"}"),
                JSON.parseObject("{\"number\": \"A2\", \"code\": \"a2\", \"name\": \"采购助手\", \"desc\": \"d\", \"assistantId\": \"12\"}"));
        // The second user exists but owns no assistants, so an empty list can be told apart from
        // the null of a rejected token.
        Map<String, List<JSONObject>> users = Map.of("1001/13800000000", mine, "1001/13900000000", List.of());
        try (BusinessSystemServer server = new BusinessSystemServer(Map.of("cbi", "s3cret"), users).start()) {
            XhAccessTokenHelper helper = (XhAccessTokenHelper) ServiceFactory.getService("XhAccessTokenHelper");
            String token = helper.getAccessToken(params(server.url(), "s3cret"));
            List<JSONObject> list = new AgentAssistantSynService().getAssistantList(server.url(), token, null);
            assertEquals(List.of("11", "12"), list.stream().map(a -> a.getString("assistantId")).collect(Collectors.toList()));
            // The fragment "采购" matches only the name "采购助手", so a single assistant, id "12", is
            // expected.
            assertEquals("12", new AgentAssistantSynService().getAssistantList(server.url(), token, "采购").get(0).getString("assistantId"));

            assertNull(helper.getAccessToken(params(server.url(), "wrong")));
            assertNull(new AgentAssistantSynService().getAssistantList(server.url(), "not-a-token", null));
            Map<String, Object> other = params(server.url(), "s3cret");
            other.put("phone", "13900000000");
            // Same app credentials but another phone, so the token is valid and the list is empty
            // rather than null.
            assertTrue(new AgentAssistantSynService().getAssistantList(server.url(), helper.getAccessToken(other), null).isEmpty());
        }
    }

    @Test
    void noDomainMeansNoTokenAndAnUnreachableOneThrows() throws Exception {
        XhAccessTokenHelper helper = new XhAccessTokenHelper();
        // With no domain, null is expected instead of an exception; the unreachable domain below
        // throws instead.
        assertNull(helper.getAccessToken(params(null, "s3cret")));
        assertThrows(Exception.class, () -> helper.getAccessToken(params("http://127.0.0.1:1", "s3cret")));
    }
}
