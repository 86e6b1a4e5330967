/*
 * Checks the agent services against model 21 and agent 11 from DataModelServiceTest: spreading a
 * model change into an agent's configs, deleting and copying an agent, saving rules, rebuilding
 * value recall, choosing photos and counting usage. Every test starts from a reset database with
 * the model loaded, adds its own config rows, calls one service and reads the tables back. Tests
 * that check keywords first start an EmbeddingStore, which is closed after each test.
 */
package kd.ai.chatbi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import chatbi.host.Db;
import kd.ai.chatbi.EmbeddingStore;
import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.common.TimeRange;
import kd.ai.chatbi.dslengine.dslrule.datamodel.NVRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.Rule;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Agent services on model 21 of DataModelServiceTest.
 */
class AgentServiceTest {

    /**
     * Set only by startVectorStore; it stays null in tests that never call it, which stop() checks
     * before closing.
     */
    private EmbeddingStore store;

    @BeforeEach
    void load() {
        Db.reset();
        // Source 31 gets two rows with one value each for region and month, and source 32 stays
        // empty here, so value recall in these tests sees only source 31.
        Db.exec("create table t_cbi_a_31 (fcolumn0 varchar(20), fcolumn1 decimal(10,2), fcolumn2 varchar(10))");
        Db.exec("insert into t_cbi_a_31 values ('华东', 1, '2024-01'), ('华北', 2, '2024-02')");
        Db.exec("create table t_cbi_a_32 (fcolumn0 varchar(20))");
        Db.load(DataModelServiceTest.MODEL);
    }

    @AfterEach
    void stop() {
        if (store != null) {
            store.close();
        }
    }

    /** The embedding service and vector store the keyword writes go to. */
    private void startVectorStore() {
        store = new EmbeddingStore();
        // Agent 11 is moved to announced status together with starting the store, so every test
        // that reads keywords runs on an announced agent.
        Db.exec("update t_cbi_agent_base set fstatus = 'announced' where fid = 11");
    }

    private Set<String> keywords(String type) {
        // Copied into a set so the asserts ignore order and duplicates in the stored keywords.
        return Set.copyOf(store.keywords(11L, type));
    }

    private static Set<Object> column(String sql) {
        // Takes the first value of each row, so the SQL passed in must select exactly the one
        // column wanted.
        return Db.rows(sql).stream().map(r -> r.values().iterator().next()).collect(Collectors.toSet());
    }

    @Test
    void modelChangeReachesDataRoleAndBusinessConfigs() {
        startVectorStore();
        // The analysis entry refers to the biz name rows by their entry ids 531 and 532, the 区域
        // and 月份 rows, so deleting 区域 must also drop 531 from that id list.
        Db.load("{\"cbi_agent_dataconfig\": [{\"id\": 51, \"agentbaseid\": 11, \"synchronizationdimension_tag\": \"区域,月份\", \"entryentity\": ["
                + "{\"dimensionname\": \"区域\", \"dimensionvaluename\": \"华东\"}, {\"dimensionname\": \"月份\", \"dimensionvaluename\": \"2024-01\"}]}],"
                + "\"cbi_agent_role_config\": [{\"id\": 52, \"agentbaseid\": 11, \"entryentity\": [{\"dimension\": \"区域\", \"dimensionvalue\": \"华东\"}]}],"
                + "\"cbi_agent_bizdata\": [{\"id\": 53, \"agentbaseid\": 11, \"nameconfigentry\": ["
                + "{\"id\": 531, \"indextype\": \"dimension\", \"indexfield\": \"区域\"}, {\"id\": 532, \"indextype\": \"dimension\", \"indexfield\": \"月份\"}]}],"
                + "\"cbi_agent_analysis\": [{\"id\": 54, \"agentbaseid\": 11, \"entryentity\": [{\"type\": \"analysis\", \"dimension\": \"531,532\"}]}]}");
        SourceChangeContentDTO content = new SourceChangeContentDTO();
        content.setDataModelId(21L);
        // One deleted dimension, one renamed, and one the agent never used; the last one must
        // change nothing and must not count as a failure.
        content.setChanges(Arrays.asList(
                new SourceChangeItemDTO(SourceChangeType.DELETE_DIMENSION, "fcolumn0", "区域", null, "TEXT", "dimension", "dimension", 231L),
                new SourceChangeItemDTO(SourceChangeType.UPDATE_DISPLAY_NAME, "fcolumn2", "月份", "日期", "DATE", "dimension", "dimension", 232L),
                // a dimension none of the agent's configs holds
                new SourceChangeItemDTO(SourceChangeType.DELETE_DIMENSION, "fcolumn9", "客户", null, "TEXT", "dimension", "dimension", 239L)));
        AgentModelSyncResult result = new AgentModelSyncResult();

        AgentService.dataModelChangeNotify(content, result);

        // The supplier prints the first failure's reason only when the assert fails.
        assertTrue(result.getAgentFailures().isEmpty(), () -> result.getAgentFailures().get(0).getReason());
        // The tag started as 区域,月份: the deleted 区域 is dropped and 月份 becomes its new name 日期.
        assertEquals("日期", Db.rows("select fsynchronizationdimension_tag from t_cbi_agent_dataconfig where fid = 51").get(0).get("fsynchronizationdimension_tag"));
        assertEquals(Set.of("日期"), column("select fdimensionname from t_cbi_dimension_val_conf where fid = 51"));
        // The role config held only the 区域 entry, so deleting that dimension leaves the role
        // config with no entries.
        assertTrue(Db.rows("select fentryid from t_cbi_role_config where fid = 52").isEmpty());
        assertEquals(Set.of("日期"), column("select findexfield from t_cbi_agent_biz_namecf where fid = 53"));
        // The list 531,532 loses 531, the entry of the deleted 区域, and keeps 532.
        assertEquals(Set.of("532"), column("select fdimension from t_cbi_agent_analysisentry where fid = 54"));
        // The value of the deleted 区域 is gone from the store, and only the month value of the kept
        // dimension is left.
        assertEquals(Set.of("2024-01"), keywords("dimension"));
    }

    @Test
    void deleteAgentRemovesItsConfigurationOnly() {
        // Agent 14 has a data config of its own, which must survive while agent 11's configs and
        // their entries are removed.
        Db.load("{\"cbi_agent_base\": [{\"id\": 14, \"name\": \"另一个\"}],"
                + "\"cbi_agent_dataconfig\": [{\"id\": 51, \"agentbaseid\": 11, \"entryentity\": [{\"dimensionname\": \"区域\"}]},"
                + " {\"id\": 61, \"agentbaseid\": 14, \"entryentity\": [{\"dimensionname\": \"区域\"}]}],"
                + "\"cbi_agent_baseinfo\": [{\"id\": 55, \"agentbaseid\": 11, \"entryentity\": [{\"recommendedqueries\": \"本月销售额\"}]}],"
                + "\"cbi_agent_bizdata\": [{\"id\": 53, \"agentbaseid\": 11, \"nameconfigentry\": [{\"indexfield\": \"区域\"}],"
                + " \"packageconfigentry\": [{\"packagename\": \"包\"}], \"filterconfigentry\": [{\"filtername\": \"f\"}], \"fallbackconfigentry\": [{\"queryname\": \"q\"}]}],"
                + "\"cbi_agent_analysis\": [{\"id\": 54, \"agentbaseid\": 11, \"entryentity\": [{\"title\": \"a\"}]},"
                + " {\"id\": 56, \"agentbaseid\": 11, \"entryentity\": [{\"title\": \"b\"}]}]}");
        // agent 11 has no advanced settings: that step finds nothing and the rest goes on

        AgentService.deleteAgent(11L);

        for (String table : new String[]{"t_cbi_agent_dataconfig", "t_cbi_agent_baseinfo", "t_cbi_agent_bizdata", "t_cbi_agent_analysis"}) {
            assertTrue(Db.rows("select fid from " + table + " where fagentbaseid = 11").isEmpty(), table);
        }
        // All entry rows in these tables belong to agent 11's configs, so after the delete each
        // table must be empty.
        for (String table : new String[]{"t_cbi_recommend_queries", "t_cbi_agent_biz_namecf", "t_cbi_agent_biz_packagecf",
                "t_cbi_agent_biz_filtercf", "t_cbi_agent_biz_fallback", "t_cbi_agent_analysisentry"}) {
            assertTrue(Db.rows("select fid from " + table).isEmpty(), table);
        }
        // Agent 11's own base row is removed too, so only agent 14 is left.
        assertEquals(Set.of(14L), column("select fid from t_cbi_agent_base"));
        assertEquals(Set.of("区域"), column("select fdimensionname from t_cbi_dimension_val_conf where fid = 61"));
    }

    @Test
    void savedRulesReadBackAsTheirTypes() throws Exception {
        // Gives metric 242, 成本, an evaluation method and a compare target before the rules are
        // built.
        Db.exec("update t_cbi_datamodel_cnfd set fevaluation_method = '2', fcomparetarget = 'fcolumn1' where fentryid = 242");
        Db.load("{\"cbi_agent_bizdata\": [{\"id\": 53, \"agentbaseid\": 11,"
                + " \"nameconfigentry\": [{\"indexfield\": \"销售额\", \"dragconfig\": \"231\", \"dragconfigdisplay\": \"区域\"},"
                // no drag config: no NA rule for this row
                + " {\"indexfield\": \"成本\"}],"
                + " \"packageconfigentry\": [{\"packagename\": \"销售包\", \"packagegroup\": \"241,,231\", \"packagestatus\": true}],"
                + " \"filterconfigentry\": [{\"filtername\": \"华东区\", \"aliascondition\": \"区域 = 华东\", \"filterstatus\": true}]}]}");

        // Rules are built for the agent first and then for the data model it uses; both steps add
        // to the same t_cbi_agent_rule rows read below.
        AgentService.saveRule(11L);
        AgentService.saveAgentRuleAboutDataModel(21L);

        List<Map<String, Object>> rows = Db.rows("select fruletype, fruledetail from t_cbi_agent_rule where fagentid = 11");
        // The types are sorted before comparing, so only the count of each type matters, not the
        // order they were saved in.
        assertEquals(Arrays.asList("KCBottomN", "KCRankOfEntity", "KCRanking", "KCTopN", "KCUserDefinedFilter", "NA", "NV", "RelateMetric", "RelateMetric"),
                rows.stream().map(r -> (String) r.get("fruletype")).sorted().collect(Collectors.toList()));
        ObjectMapper mapper = new ObjectMapper();
        for (Map<String, Object> row : rows) {
            // Each stored detail is read back through the Rule base type with Jackson, and the
            // concrete class must be the rule type name plus Rule.
            Rule rule = mapper.readValue((String) row.get("fruledetail"), Rule.class);
            assertEquals(row.get("fruletype") + "Rule", rule.getClass().getSimpleName());
            if (rule instanceof NVRule) {
                // The NV rule's fields are the index field followed by the display name of its
                // drag config, 销售额 then 区域.
                assertEquals(Arrays.asList("销售额", "区域"), ((NVRule) rule).getUpdatedFields().stream().map(f -> f.getName()).collect(Collectors.toList()));
            }
        }
    }

    @Test
    void initAgentDataConfigRebuildsValueRecallAndKeywords() {
        startVectorStore();
        // 不存在 names no dimension of the model, and the old entry must be replaced rather than
        // kept.
        Db.load("{\"cbi_agent_dataconfig\": [{\"id\": 51, \"agentbaseid\": 11, \"synchronizationdimension_tag\": \"区域,不存在\","
                + " \"entryentity\": [{\"dimensionname\": \"旧维度\", \"dimensionvaluename\": \"旧值\"}]}],"
                + "\"cbi_agent_baseinfo\": [{\"id\": 55, \"agentbaseid\": 11, \"entryentity\": [{\"recommendedqueries\": \"本月销售额\"}]}]}");

        // Returns true when the rebuild finishes; the rows below show what it wrote.
        assertTrue(AgentService.initAgentDataConfig(11L));

        // Only the values of 区域 from source 31 are written, because 不存在 is skipped and the old
        // entry is dropped.
        assertEquals(Set.of("华东", "华北"), column("select fdimensionvaluename from t_cbi_dimension_val_conf where fid = 51"));
        // Every recalled value carries the flat dimension id 231 of 区域.
        assertEquals(Set.of("231"), column("select fdimensionid from t_cbi_dimension_val_conf where fid = 51"));
        assertNotNull(Db.rows("select fsynchronizationtime from t_cbi_agent_dataconfig where fid = 51").get(0).get("fsynchronizationtime"));
        assertEquals(Set.of("华东", "华北"), keywords("dimension"));
        // Recommended queries from the base info go to the store as question keywords, apart from
        // the dimension values.
        assertEquals(Set.of("本月销售额"), keywords("question"));
    }

    @Test
    void copyAgentCopiesConfigsAndRemapsIds() {
        // Name entries 531 and 532 are referred to by the analysis entry, and question 572 points
        // at 571 through pid, so the copy must remap all of these to the new entry ids.
        Db.load("{\"cbi_agent_baseinfo\": [{\"id\": 55, \"agentbaseid\": 11, \"entryentity\": [{\"recommendedqueries\": \"本月销售额\"}]}],"
                + "\"cbi_agent_bizdata\": [{\"id\": 53, \"agentbaseid\": 11, \"nameconfigentry\": ["
                + "{\"id\": 531, \"indextype\": \"measure\", \"indexfield\": \"销售额\"}, {\"id\": 532, \"indextype\": \"dimension\", \"indexfield\": \"区域\"}]}],"
                + "\"cbi_advanced_settings\": [{\"id\": 57, \"agentbaseid\": 11, \"questionentry\": ["
                + "{\"id\": 571, \"questionphrase\": \"父\"}, {\"id\": 572, \"questionphrase\": \"子\", \"pid\": 571}]}],"
                + "\"cbi_agent_analysis\": [{\"id\": 54, \"agentbaseid\": 11, \"name\": \"经营分析\", \"entryentity\": [{\"measure\": \"531\", \"dimension\": \"532,999\"}]}]}");
        // agent 11 has no role config row to copy: that step is skipped

        AgentService.copyAgent(11L, 71L, "副本", "A71");

        // Name and number come from the arguments, the data model is taken over from agent 11, and
        // the copy always starts in temp status.
        assertEquals(Map.of("fname", "副本", "fnumber", "A71", "fstatus", "temp", "fdatamodel", 21L),
                Db.rows("select fname, fnumber, fstatus, fdatamodel from t_cbi_agent_base where fid = 71").get(0));
        assertEquals(Set.of("本月销售额"), column("select q.frecommendedqueries from t_cbi_recommend_queries q join t_cbi_agent_baseinfo b on q.fid = b.fid where b.fagentbaseid = 71"));
        Map<String, Object> newNames = Db.rows("select n.findexfield, n.fentryid from t_cbi_agent_biz_namecf n join t_cbi_agent_bizdata b on n.fid = b.fid where b.fagentbaseid = 71")
                .stream().collect(Collectors.toMap(r -> (String) r.get("findexfield"), r -> r.get("fentryid")));
        Map<String, Object> analysis = Db.rows("select e.fmeasure, e.fdimension from t_cbi_agent_analysisentry e join t_cbi_agent_analysis a on e.fid = a.fid where a.fagentbaseid = 71").get(0);
        assertEquals(String.valueOf(newNames.get("销售额")), analysis.get("fmeasure"));
        // 532 is remapped to the new 区域 entry, while 999, which matches no copied entry, stays as
        // it is.
        assertEquals(newNames.get("区域") + ",999", analysis.get("fdimension"));
        Map<String, Object> questions = Db.rows("select q.fquestionphrase, q.fentryid, q.fpid from t_cbi_advanced_settings_question q join t_cbi_advanced_settings s on q.fid = s.fid where s.fagentbaseid = 71")
                .stream().collect(Collectors.toMap(r -> r.get("fquestionphrase") + (r.get("fpid").equals(0L) ? "" : "->" + r.get("fpid")), r -> r.get("fentryid")));
        // The copied child points at the copied parent's new entry id, not at 571.
        assertTrue(questions.containsKey("子->" + questions.get("父")), questions.toString());
        // the source agent keeps its rows
        assertEquals(Set.of(531L, 532L), column("select fentryid from t_cbi_agent_biz_namecf where fid = 53"));
    }

    @Test
    void presetAgentIsTheOneMarkedOne() {
        // Only predata 1 marks a preset agent; 0 and an id with no row both give false.
        Db.load("{\"cbi_agent_base\": [{\"id\": 14, \"predata\": \"1\"}, {\"id\": 15, \"predata\": \"0\"}]}");
        assertTrue(AgentService.isPresetAgent(14L));
        assertFalse(AgentService.isPresetAgent(15L));
        assertFalse(AgentService.isPresetAgent(99L));
    }

    @Test
    void searchPhotoHandsOutUnusedPhotosThenTheDefault() {
        startVectorStore();
        // Both photos are in the vector store, and 9001 is also marked as the default in the photo
        // table.
        store.server.seed(VectorStore.PHOTO, "9001", "蓝色海洋与科技", Map.of());
        store.server.seed(VectorStore.PHOTO, "9002", "红色销售增长曲线", Map.of());
        Db.load("{\"cbi_agent_photo\": [{\"id\": 9001, \"number\": \"P1\", \"photo\": \"AAA\", \"isdefault\": true},"
                + " {\"id\": 9002, \"number\": \"P2\", \"photo\": \"BBB\"}]}");

        // The three calls for the same agent share state: each picks a photo not yet handed out,
        // and the third finds none left.
        Map<?, ?> first = AgentImageService.searchPhoto("11", "销售助手");
        Map<?, ?> second = AgentImageService.searchPhoto("11", "销售助手");
        Map<?, ?> third = AgentImageService.searchPhoto("11", "销售助手");

        // The first pick is 9002, whose seeded text shares the word 销售 with the query, and its url
        // is a PNG data URL of the stored photo.
        assertEquals(Arrays.asList("9002", "data:image/png;base64,BBB"), Arrays.asList(first.get("id"), first.get("url")));
        assertEquals("9001", second.get("id"));
        // every photo of the library is used: the default photo without an id
        assertEquals(Arrays.asList("", "data:image/png;base64,AAA"), Arrays.asList(third.get("id"), third.get("url")));
    }

    @Test
    void operationStatistics() {
        // Agent 11 has three rows from two users, one row in the earlier month and two in the
        // later one; agent 12's row checks that other agents are left out.
        Db.load("{\"cbi_operation_manage\": ["
                + "{\"id\": 1, \"agentid\": 11, \"userid\": 1, \"username\": \"张三\", \"usecount\": 5, \"computertime\": \"2024-01-05 10:00:00\"},"
                + "{\"id\": 2, \"agentid\": 11, \"userid\": 1, \"username\": \"张三\", \"usecount\": 2, \"computertime\": \"2024-02-05 10:00:00\"},"
                + "{\"id\": 3, \"agentid\": 11, \"userid\": 2, \"username\": \"李四\", \"usecount\": 4, \"computertime\": \"2024-02-06 10:00:00\"},"
                + "{\"id\": 4, \"agentid\": 12, \"userid\": 3, \"username\": \"王五\", \"usecount\": 9, \"computertime\": \"2024-02-06 10:00:00\"}]}");
        Date feb = java.sql.Timestamp.valueOf("2024-02-01 00:00:00");
        Date end = java.sql.Timestamp.valueOf("2024-02-29 23:59:59");

        // Users 1 and 2 are counted once each, although user 1 has two rows.
        assertEquals(2L, AgentOperationsManagementService.getAgentCountUser("11"));
        // Sums usecount over all of agent 11's rows: 5 + 2 + 4 = 11.
        assertEquals(11L, AgentOperationsManagementService.getAgentCountProblem("11"));
        // Only rows inside the window count: both users have a row in the later month, so 2.
        assertEquals(2L, AgentOperationsManagementService.getAgentActivateUser("11", feb, end));
        // In the window: 2 from user 1 plus 4 from user 2 gives 6.
        assertEquals(6L, AgentOperationsManagementService.getAgentCountProblemLastThirtyDay("11", feb, end));
        List<TimeRange> months = Arrays.asList(new TimeRange(java.sql.Timestamp.valueOf("2024-01-01 00:00:00"), java.sql.Timestamp.valueOf("2024-01-31 23:59:59")),
                new TimeRange(feb, end));
        // Each month is labelled and carries its count of active users: 1 in the first month and 2
        // in the second.
        assertEquals(Arrays.asList("2024-01:1", "2024-02:2"), AgentOperationsManagementService.queryAgentActivateTendData("month", months, "11")
                .stream().map(d -> d.getDateLabel() + ":" + d.getTotalProblemNum()).collect(Collectors.toList()));
        // The same months by usecount: 5 in the first, 2 + 4 = 6 in the second.
        assertEquals(Arrays.asList(5L, 6L), AgentOperationsManagementService.queryAgentActivateTendQuestionData("month", months, "11")
                .stream().map(d -> d.getTotalProblemNum()).collect(Collectors.toList()));
        // Totals per user over all time, highest first: user 1 has 5 + 2 = 7 and user 2 has 4.
        assertEquals(Arrays.asList("张三:7", "李四:4"), AgentOperationsManagementService.queryAgentActivateTopTen("11")
                .stream().map(d -> d.getUserName() + ":" + d.getProblemTotalNum()).collect(Collectors.toList()));
        // In the window user 2 has 4 and user 1 only 2, so the order flips.
        assertEquals(Arrays.asList("李四:4", "张三:2"), AgentOperationsManagementService.queryAgentActivateTopTenLastThirtyDay("11", feb, end)
                .stream().map(d -> d.getUserName() + ":" + d.getProblemTotalNum()).collect(Collectors.toList()));
        // an agent nobody used
        assertEquals(0L, AgentOperationsManagementService.getAgentCountProblem("99"));
        // An agent with no rows gives a zero count and an empty ranking, not an error.
        assertTrue(AgentOperationsManagementService.queryAgentActivateTopTen("99").isEmpty());
    }
}
