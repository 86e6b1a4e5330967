/*
 * Checks that RecallProxyService keeps an agent's keyword recall entries in the embedding store in
 * line with the agent's configuration rows. Each test first resets the host and opens its own
 * EmbeddingStore, which tearDown closes. It then loads agent 401, bound to data model 301, with
 * three dimension values, one metric with aliases, two packages and one recommended question. The
 * tests call the service's write and delete methods and read the stored texts back by agent id and
 * keyword type. Expected lists are given in code-point order, not load order.
 */
package kd.ai.chatbi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import kd.ai.chatbi.EmbeddingStore;
import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecallProxyServiceTest {
    /**
     * Fetched by name from ServiceFactory and cast, so the registered name must map to a
     * RecallProxyService or every test fails at construction.
     */
    private final RecallProxyService recall = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
    private EmbeddingStore store;

    @BeforeEach
    void setUp() {
        Host.reset();
        store = new EmbeddingStore();
        // The dimension rows cover three cases. "北京" has aliases joined by a full-width comma,
        // "上海" has an update time in 2030, and "手机" has neither. Of the two packages only "华北包"
        // has status "1" and an alias. The photo row 9001 is flagged as the default.
        Db.load("{\"cbi_agent_datamodel\": [{\"id\": 301, \"name\": \"销售模型\"}],"
                + " \"cbi_agent_base\": [{\"id\": 401, \"number\": \"A401\", \"name\": \"销售助手\", \"status\": \"announced\", \"datamodel\": 301}],"
                + " \"cbi_agent_dataconfig\": [{\"id\": 501, \"agentbaseid\": 401, \"synchronizationdimension_tag\": \"区域,产品\", \"entryentity\": ["
                + "{\"dimensionname\": \"区域\", \"dimensionvaluename\": \"北京\", \"dimensionvaluealias\": \"京，首都\"},"
                + "{\"dimensionname\": \"区域\", \"dimensionvaluename\": \"上海\", \"dimensionvalupdatetime\": \"2030-01-01 00:00:00\"},"
                + "{\"dimensionname\": \"产品\", \"dimensionvaluename\": \"手机\"}]}],"
                + " \"cbi_agent_bizdata\": [{\"id\": 502, \"agentbaseid\": 401,"
                + " \"nameconfigentry\": [{\"indexfield\": \"销售额\", \"indexalias\": \"营收,卖了多少\"}],"
                + " \"packageconfigentry\": [{\"packagename\": \"华东包\", \"packagestatus\": \"0\"},"
                + " {\"packagename\": \"华北包\", \"packagealias\": \"北方包\", \"packagestatus\": \"1\"}]}],"
                + " \"cbi_agent_baseinfo\": [{\"id\": 503, \"agentbaseid\": 401, \"entryentity\": [{\"recommendedqueries\": \"本月销售额是多少\"}]}],"
                + " \"cbi_agent_photo\": [{\"id\": 9001, \"photo\": \"AAA\", \"isdefault\": true}]}");
    }

    @AfterEach
    void tearDown() {
        store.close();
    }

    /**
     * Reads the keywords of agent 401 only; type is "dimension", "name", "package" or "question".
     */
    private List<String> texts(String type) {
        return store.keywords(401L, type);
    }

    @Test
    void keepsTheAgentsKeywordsInStepWithItsConfiguration() {
        // The incremental write takes a cutoff. Only "上海" is expected, because its update time of
        // 2030 is after the 2029 cutoff; rows with no update time are not written.
        recall.incrementWriteDataConfigKeyword(401L, LocalDateTime.of(2029, 1, 1, 0, 0));
        assertEquals(List.of("上海"), texts("dimension"));
        // The full write adds every value plus each alias split on the full-width comma: "京，首都"
        // becomes "京" and "首都", which gives five texts in all.
        recall.writeDataConfigKeyword(401L);
        assertEquals(List.of("上海", "京", "北京", "手机", "首都"), texts("dimension"));
        // the data model drops the dimension: the agent's value recall is written again without it
        SourceChangeContentDTO change = new SourceChangeContentDTO();
        change.setDataModelId(301L);
        // The change names the dimension both by code ("region") and by name ("区域"). Only "手机",
        // which belongs to the other synchronised dimension, "产品", is expected to survive.
        change.setChanges(List.of(new SourceChangeItemDTO(SourceChangeType.DELETE_DIMENSION, "region", "区域", null)));
        AgentUpdateService.agentDataConfigUpdate(change, new AgentModelSyncResult());
        assertEquals(List.of("手机"), texts("dimension"));

        // With these flags, name and package keywords are both expected. Metric aliases split on
        // the ASCII comma and join the index field itself, giving three names. Only the package
        // with status "1" is written, together with its alias.
        recall.writeSearchConfigKeyword(401L, true, true, false, false);
        assertEquals(List.of("卖了多少", "营收", "销售额"), texts("name"));
        assertEquals(List.of("北方包", "华北包"), texts("package"));
        recall.writeRcommQuestionConfigKeyword(401L);
        assertEquals(List.of("本月销售额是多少"), texts("question"));
        // After deleteAll, no point tagged with agentId "401" is expected to remain anywhere in
        // the KEYWORD collection; the id is matched as a string.
        recall.deleteAll(401L);
        assertTrue(store.server.points(VectorStore.KEYWORD, Map.of("agentId", "401")).isEmpty());
    }

    @Test
    void syncingBaseDataKnowledgeWritesTheValuesOfItsEnabledFields() {
        // Of the two TEXT fields, only "name" has fieldstatus "true", so only the two organisation
        // names are expected and the numbers "HD" and "HB" are not.
        Db.load("{\"bos_org\": [{\"id\": 11, \"number\": \"HD\", \"name\": \"华东公司\"}, {\"id\": 12, \"number\": \"HB\", \"name\": \"华北公司\"}],"
                + " \"cbi_basedata_know\": [{\"id\": 601, \"number\": \"bos_org\", \"name\": \"组织\", \"enable\": \"1\", \"fieldmeta\": ["
                + "{\"fieldcode\": \"name\", \"fieldtype\": \"TEXT\", \"fieldstatus\": \"true\"},"
                + " {\"fieldcode\": \"number\", \"fieldtype\": \"TEXT\", \"fieldstatus\": \"false\"}]}]}");
        FormView know = Host.openBill("cbi_basedata_know", 601L);
        // The bill's "syncdata" operation writes the basedata keywords, tagged by type "basedata"
        // and by the knowledge number "bos_org".
        Host.operate(know, "syncdata");
        assertEquals(List.of("华东公司", "华北公司"), store.texts(VectorStore.KEYWORD, Map.of("type", "basedata", "number", "bos_org")));
        recall.deleteBasedataKeyword("bos_org");
        assertTrue(store.server.points(VectorStore.KEYWORD, Map.of("type", "basedata")).isEmpty());
    }

    @Test
    void aWrongEmbeddingKeyStopsTheWriteAndGivesTheDefaultPhoto() {
        // Makes the store reject the key that the service sends, so the write has to surface as a
        // KDBizException rather than fail silently.
        store.auth("wrong");
        assertThrows(KDBizException.class, () -> recall.writeDataConfigKeyword(401L));
        // Agent "402" was never loaded, so the result is expected to fall back to the default
        // photo row: an empty id and the stored base64 text behind a PNG data-URI prefix.
        assertEquals(Map.of("id", "", "url", "data:image/png;base64,AAA"), AgentImageService.searchPhoto("402", "销售助手"));
    }
}
