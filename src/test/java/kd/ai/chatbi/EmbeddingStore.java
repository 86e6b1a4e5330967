/*
 * Test fixture that starts a local VectorServer and points the code under test at it. The
 * ai.vdb.default property names the server, and a gai_cbi_config row points the embedding service
 * at the server's /embeddings endpoint. texts and keywords read back what was stored, and close
 * clears the property and stops the server.
 */
package kd.ai.chatbi;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import chatbi.host.Db;
import chatbi.servers.vector.VectorServer;
import kd.ai.chatbi.utils.CacheUtils;

/**
 * The embedding service and vector store on loopback, as the own code finds them: ai.vdb.default and the embedding
 * setting (gai_cbi_config) point at it. Start it after Host.reset() and close it after the test.
 */
public final class EmbeddingStore implements AutoCloseable {
    private static final String KEY = "k";
    /**
     * The server starts during field initialisation, which runs before the constructor body reads
     * its url.
     */
    public final VectorServer server = new VectorServer(KEY).start();

    public EmbeddingStore() {
        System.setProperty("ai.vdb.default", server.url());
        auth(KEY);
    }

    /** Writes the embedding setting with the key the own code sends (the service takes only its own). */
    public void auth(String key) {
        Db.load("{\"gai_cbi_config\": [{\"id\": 1, \"indexservice\": \"ChatBI_Embedding\", \"url\": \"" + server.url()
                + "/embeddings\", \"model\": \"m\", \"auth\": \"" + key + "\"}]}");
        // The cached indexservice setting is dropped so that the next lookup reads the row just
        // loaded rather than an old key.
        CacheUtils.remove("gai_cbi", "indexservice");
    }

    /** The texts stored in the collection whose payload matches the filter, sorted. */
    public List<String> texts(String collection, Map<String, Object> filter) {
        return server.points(collection, filter).stream().map(p -> p.getJSONObject("payload").getString("text")).sorted()
                .collect(Collectors.toList());
    }

    /** The keyword texts stored for the agent under the type, sorted. */
    public List<String> keywords(long agentId, String type) {
        // agentId is matched as text in the payload filter, so it is converted with String.valueOf
        // before filtering.
        return texts("chatbi_keyword", Map.of("agentId", String.valueOf(agentId), "type", type));
    }

    @Override
    public void close() {
        System.clearProperty("ai.vdb.default");
        server.close();
    }
}
