package kd.ai.chatbi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.servers.vector.VectorServer;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecallProxyServiceTest {
    private final RecallProxyService recall = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
    private VectorServer server;

    @BeforeEach
    void setUp() {
        server = new VectorServer("emb-key").start();
        Db.reset();
        CacheUtils.remove("gai_cbi", "indexservice");
        System.setProperty("ai.vdb.default", server.url());
        Db.load("{\"gai_cbi_config\": [{\"id\": 1, \"indexservice\": \"ChatBI_Embedding\", \"url\": \"" + server.url()
                + "/embeddings\", \"model\": \"m\", \"auth\": \"emb-key\"}],"
                + " \"cbi_agent_base\": [{\"id\": 401, \"number\": \"A401\", \"name\": \"销售助手\", \"status\": \"announced\"}],"
                + " \"cbi_agent_dataconfig\": [{\"id\": 501, \"agentbaseid\": 401, \"entryentity\": ["
                + "{\"dimensionname\": \"区域\", \"dimensionvaluename\": \"北京\", \"dimensionvaluealias\": \"京，首都\"},"
                + "{\"dimensionname\": \"区域\", \"dimensionvaluename\": \"上海\", \"dimensionvalupdatetime\": \"2030-01-01 00:00:00\"}]}],"
                + " \"cbi_agent_bizdata\": [{\"id\": 502, \"agentbaseid\": 401,"
                + " \"nameconfigentry\": [{\"indexfield\": \"销售额\", \"indexalias\": \"营收,卖了多少\"}],"
                + " \"packageconfigentry\": [{\"packagename\": \"华东包\", \"packagestatus\": \"0\"},"
                + " {\"packagename\": \"华北包\", \"packagealias\": \"北方包\", \"packagestatus\": \"1\"}]}],"
                + " \"cbi_agent_baseinfo\": [{\"id\": 503, \"agentbaseid\": 401, \"entryentity\": [{\"recommendedqueries\": \"本月销售额是多少\"}]}]}");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("ai.vdb.default");
        server.close();
    }

    private List<String> texts(String type) {
        return server.points(VectorStore.KEYWORD, Map.of("agentId", "401", "type", type)).stream()
                .map(p -> p.getJSONObject("payload").getString("text")).sorted().collect(Collectors.toList());
    }

    @Test
    void writesTheAgentsKeywordsAndDeletesThemWhenTheAgentGoesOffline() {
        recall.incrementWriteDataConfigKeyword(401L, LocalDateTime.of(2029, 1, 1, 0, 0));
        assertEquals(List.of("上海"), texts("dimension"));
        recall.writeDataConfigKeyword(401L);
        assertEquals(List.of("上海", "京", "北京", "首都"), texts("dimension"));
        recall.writeSearchConfigKeyword(401L, true, true, false, false);
        assertEquals(List.of("卖了多少", "营收", "销售额"), texts("name"));
        assertEquals(List.of("北方包", "华北包"), texts("package"));
        recall.writeRcommQuestionConfigKeyword(401L);
        assertEquals(List.of("本月销售额是多少"), texts("question"));

        recall.deleteAll(401L);
        assertTrue(server.points(VectorStore.KEYWORD, Map.of("agentId", "401")).isEmpty());
    }

    @Test
    void recallsTheClosestPhotosOfTheLibrary() {
        server.seed(VectorStore.PHOTO, "9001", "蓝色海洋与科技", Map.of());
        server.seed(VectorStore.PHOTO, "9002", "红色销售增长曲线", Map.of());
        RecallResultDTO result = recall.recallKeywordAgentPhoto("销售助手", 2);
        assertEquals(List.of("9002", "9001"), result.getSimilarityMatch().get(0).getValue().stream()
                .map(v -> v.getContent().get(0).getId()).collect(Collectors.toList()));
    }

    @Test
    void aWrongEmbeddingKeyStopsTheWrite() {
        Db.load("{\"gai_cbi_config\": [{\"id\": 1, \"indexservice\": \"ChatBI_Embedding\", \"url\": \"" + server.url()
                + "/embeddings\", \"model\": \"m\", \"auth\": \"wrong\"}]}");
        assertThrows(KDBizException.class, () -> recall.writeDataConfigKeyword(401L));
        assertNull(recall.recallKeywordAgentPhoto("销售助手", 1));
    }
}
