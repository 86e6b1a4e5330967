/*
 * Checks how SearchService turns data set fields and theme terms into vector knowledge, and how it
 * reports progress in three places. Those places are the knowledge row, the data set's vector
 * running record and the data set's fstatus. setUp loads data set 601, backed by table t_ods_601
 * in the aidb route, and unpublished theme 701. startDimension queues the "region" field as the
 * data set form does, and awaitEnd polls until the asynchronous work has settled. Status 1 means
 * finished and 2 means failed, in all three places.
 */
package kd.ai.chatbi.service;

import static kd.ai.chatbi.TestKit.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.ai.chatbi.common.DataSetUtil;
import kd.ai.chatbi.common.entity.Knowledge;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SearchServiceTest {
    private final SearchService search = (SearchService) ServiceFactory.getService("SearchService");
    private EmbeddingStore store;

    @BeforeEach
    void setUp() {
        Host.reset();
        store = new EmbeddingStore();
        Db.load("{\"gai_cbi_dataset\": [{\"id\": 601, \"number\": \"ds1\", \"sourcetype\": \"2\", \"tablename\": \"t_ods_601\", \"status\": \"4\"}],"
                + " \"gai_cbi_theme_singledata\": [{\"id\": 701, \"number\": \"theme1\", \"name\": \"销售主题\", \"status\": \"unannounced\", \"createrfield\": 1,"
                + " \"field_entryentity\": [{\"field_name\": \"销售额\", \"field_synonyms\": \"营收，收入\"}],"
                + " \"business_entryentity\": [{\"business_name\": \"GMV\", \"business_synonyms\": \"成交额\"}]}]}");
        // The values "北京", "上海", "北京" and null contain two distinct non-null values, which is why
        // the tests expect a count of 2.
        DB.execute(DBRoute.of("aidb"), "create table t_ods_601 (region varchar(20))");
        DB.execute(DBRoute.of("aidb"), "insert into t_ods_601 values ('北京'), ('上海'), ('北京'), (null)");
    }

    @AfterEach
    void tearDown() {
        store.close();
    }

    /** What the data set's vector form does: queue the field, then write the running record. */
    private void startDimension() {
        search.insertKnowledge("dimension", "2", "601", "region");
        DataSetUtil.insertDatasetVectorRecord(601L, 0, "{\"region\":\"区域\"}", "用户调整维度向量化字段", "1", "", "");
        // Setting fstatus to "0" marks the data set as running; awaitEnd waits for it to leave
        // "0", so this has to come after the queueing above.
        DB.update(DBRoute.of("aidb"), "update t_gai_cbi_dataset set fstatus = ? where fid = ?", new Object[]{"0", 601L});
    }

    private Knowledge awaitEnd() throws InterruptedException {
        // The filter picks the single knowledge row of field type "dimension" for data set 601;
        // get(0) assumes that row exists.
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("fsign", "601");
        filter.put("ftype", "dimension");
        // the data set's status is written last, after the knowledge row and the running record
        if (!await(100, () -> search.queryKnowledge(filter).get(0).getStatus() != 0 && !"0".equals(datasetStatus()))) {
            throw new AssertionError("knowledge still in progress");
        }
        return search.queryKnowledge(filter).get(0);
    }

    private static String datasetStatus() {
        // Gives null when data set 601 has no row, which the callers treat as not equal to "0" or
        // "1".
        return DB.query(DBRoute.of("aidb"), "select fstatus from t_gai_cbi_dataset where fid = 601", rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void vectorisesTheDistinctValuesOfADataSetFieldAndEndsTheRunningRecord() throws Exception {
        startDimension();
        assertEquals(1, awaitEnd().getStatus());
        // A count of 2 comes from the two distinct non-null region values, with the duplicate and
        // the null dropped.
        assertEquals(2, search.count("601"));
        assertEquals("1", DataSetUtil.queryDataSetVectorByDataSetId(601L).get(0).get("fstatus"));
        assertEquals("1", datasetStatus());

        // Deleting by source type "2" and data set "601" is expected to remove every vector
        // counted for that sign.
        search.batchDeleteKnowledgeByDataSet("2", "601");
        assertEquals(0, search.count("601"));
    }

    @Test
    void aPausedFieldWaitsUntilItIsRetried() throws Exception {
        startDimension();
        // The sleep gives a running worker time to act. A count still at 0 afterwards shows that a
        // paused field is not processed until retryKnowledge resumes it.
        search.stopVectorByDimension("2", "601");
        Thread.sleep(1500);
        assertEquals(0, search.count("601"));
        search.retryKnowledge("dimension", "2", "601", "region", false);
        assertEquals(1, awaitEnd().getStatus());
        assertEquals(2, search.count("601"));
    }

    @Test
    void aFieldDeletedWhileQueuedStillEndsTheDataSetWhoseOtherFieldsFinished() throws Exception {
        // Field "city" is pre-seeded as already finished (status 1). Once "region" is deleted from
        // the queue, every remaining field is done, so the data set and its record are expected to
        // reach "1" without a successful run.
        DB.execute(DBRoute.of("aidb"), "insert into t_gai_cbi_knowledge (fid, fsign, ftype, ffieldcode, fstatus) values (?, ?, ?, ?, ?)",
                new Object[]{1L, "601", "dimension", "city", 1});
        startDimension();
        search.deleteKnowledge("dimension", "2", "601", "region", true);
        assertTrue(await(100, () -> "1".equals(datasetStatus())));
        assertEquals("1", DataSetUtil.queryDataSetVectorByDataSetId(601L).get(0).get("fstatus"));
    }

    @Test
    void anUnreachableVectorStoreFailsTheFieldAndTheRecord() throws Exception {
        // Points the default vector database at an address nothing listens on. The failure is
        // expected to give status 2 everywhere, with that address quoted in the knowledge message.
        System.setProperty("ai.vdb.default", "http://127.0.0.1:1");
        startDimension();
        Knowledge failed = awaitEnd();
        assertEquals(2, failed.getStatus());
        assertTrue(failed.getMessage().contains("127.0.0.1:1"), failed.getMessage());
        assertEquals("2", DataSetUtil.queryDataSetVectorByDataSetId(601L).get(0).get("fstatus"));
        assertEquals("2", datasetStatus());
    }

    @Test
    void publishingAThemeVectorisesItsFieldsAndBusinessTermsAndTakingItOfflineDeletesThem() throws Exception {
        // Publishing from the list is expected to write five points for sign 701. They are three
        // metric texts ("销售额" plus "营收" and "收入", split on the full-width comma) and two business
        // texts ("GMV" and "成交额").
        FormView list = Host.openList("gai_cbi_theme_singledata");
        Host.selectRows(list, "billlistap", List.of(701L));
        Host.click(list, "labelap_publish");
        await(100, () -> store.server.points(VectorStore.KNOWLEDGE, Map.of("sign", "701")).size() >= 5);
        assertEquals(List.of("收入", "营收", "销售额"), themeTexts("metric"));
        assertEquals(List.of("GMV", "成交额"), themeTexts("business"));

        Host.selectRows(list, "billlistap", List.of(701L));
        // Taking the theme offline asks for confirmation; only after confirm(true) are both the
        // vector points and the knowledge rows of sign 701 expected to be gone.
        Host.operate(list, "offline");
        Host.confirm(list, true);
        assertTrue(store.server.points(VectorStore.KNOWLEDGE, Map.of("sign", "701")).isEmpty());
        assertTrue(search.queryKnowledge(new LinkedHashMap<>(Map.of("fsign", "701"))).isEmpty());
    }

    private List<String> themeTexts(String type) {
        return store.texts(VectorStore.KNOWLEDGE, Map.of("sign", "701", "type", type));
    }
}
