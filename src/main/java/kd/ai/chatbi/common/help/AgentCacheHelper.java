/*
 * Two static maps keyed by agent id keep the handed-out photo ids and a data-model snapshot for
 * the life of this JVM. Nothing expires: an entry stays until its remove method runs, and each
 * server holds its own copy, so a remove on one node leaves the others stale. Callers store and
 * read plain strings; joining ids or serialising JSON is their job.
 */
package kd.ai.chatbi.common.help;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-agent cache: the agent photos already handed out and the agent's data-model snapshot.
 */
public class AgentCacheHelper {

    /**
     * ConcurrentHashMap allows concurrent reads and writes but rejects null keys and values, so a
     * null agentId, photoIds or dataModel throws NullPointerException.
     */
    private static final Map<String, String> AGENT_PHOTO = new ConcurrentHashMap<>();
    private static final Map<String, String> AGENT_DATA_MODEL = new ConcurrentHashMap<>();

    /**
     * The comma-joined ids of the photos already handed out for the agent, or null.
     */
    public static String getAgentPhoto(String agentId) {
        return AGENT_PHOTO.get(agentId);
    }

    /**
     * Replaces any earlier list for the agent; nothing appends to it.
     */
    public static void cacheAgentPhoto(String agentId, String photoIds) {
        AGENT_PHOTO.put(agentId, photoIds);
    }

    public static void removeAgentPhoto(String agentId) {
        AGENT_PHOTO.remove(agentId);
    }

    /**
     * The cached data-model snapshot of the agent (JSON), or null.
     */
    public static String getAgentDataModel(String agentId) {
        return AGENT_DATA_MODEL.get(agentId);
    }

    public static void cacheAgentDataModel(String agentId, String dataModel) {
        // Overwrites the snapshot; a reader sees either the old or the new string, never a mix.
        AGENT_DATA_MODEL.put(agentId, dataModel);
    }

    /**
     * Drops the agent's data-model snapshot, so that the next read builds it anew.
     */
    public static void removeAgentDataModel(String agentId) {
        AGENT_DATA_MODEL.remove(agentId);
    }
}
