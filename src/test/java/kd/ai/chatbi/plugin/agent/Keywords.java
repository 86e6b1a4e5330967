package kd.ai.chatbi.plugin.agent;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import chatbi.host.Db;
import chatbi.servers.vector.VectorServer;
import kd.ai.chatbi.utils.CacheUtils;

/** The recall engine's keyword store on loopback, configured for the agent screens (close after the test). */
final class Keywords implements AutoCloseable {
    private final VectorServer server = new VectorServer("k").start();

    Keywords() {
        System.setProperty("ai.vdb.default", server.url());
        Db.load("{\"gai_cbi_config\": [{\"id\": 9201, \"indexservice\": \"ChatBI_Embedding\", \"url\": \"" + server.url()
                + "/embeddings\", \"model\": \"m\", \"auth\": \"k\"}]}");
        CacheUtils.remove("gai_cbi", "indexservice");
    }

    /** The keyword texts stored for the agent under the type, sorted. */
    List<String> texts(long agentId, String type) {
        return server.points("chatbi_keyword", Map.of("agentId", String.valueOf(agentId), "type", type)).stream()
                .map(p -> p.getJSONObject("payload").getString("text")).sorted().collect(Collectors.toList());
    }

    @Override
    public void close() {
        System.clearProperty("ai.vdb.default");
        server.close();
    }
}
