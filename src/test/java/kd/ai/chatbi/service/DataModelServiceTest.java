/*
 * Checks the data model service: spreading a data-source field change into model metrics,
 * formulas, agent configs and rules, and the read queries over model 21. MODEL is shared with
 * AgentServiceTest, and load runs before every test so each starts from a reset database with both
 * source tables filled. Model 21 joins sources 31 and 32 on 区域, has metrics 销售额, 成本 and 毛利 that
 * refer to each other by name, and is used by agent 11.
 */
package kd.ai.chatbi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import chatbi.host.Db;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeResult;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.sdk.trdmetric.model.MetricModel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Data model reads and the data-source change notice.
 */
class DataModelServiceTest {

    /** Model 21 on the file sources 31 and 32; agent 11 uses the model. */
    static final String MODEL = "{\"cbi_agent_datamodel\": [{\"id\": 21, \"name\": \"模型A\"}],"
            + "\"cbi_datasource\": [{\"id\": 31, \"name\": \"销售表\", \"sourcetype\": \"2\", \"tablename\": \"t_cbi_a_31\", \"fieldmeta\": ["
            + "{\"fieldcode\": \"fcolumn0\", \"fieldname\": \"region\", \"displayname\": \"区域\", \"indextype\": \"DIMENSION\", \"fieldtype\": \"TEXT\"},"
            + "{\"fieldcode\": \"fcolumn1\", \"fieldname\": \"amount\", \"displayname\": \"营业额\", \"indextype\": \"METRIC\", \"fieldtype\": \"NUM\"},"
            + "{\"fieldcode\": \"fcolumn2\", \"fieldname\": \"month\", \"displayname\": \"月份\", \"indextype\": \"DIMENSION\", \"fieldtype\": \"DATE\"}]},"
            + "{\"id\": 32, \"sourcetype\": \"2\", \"tablename\": \"t_cbi_a_32\", \"fieldmeta\": [{\"fieldcode\": \"fcolumn0\", \"displayname\": \"区域\"}]}],"
            + "\"cbi_aggregation_date_conf\": [{\"id\": 22, \"datamodelid\": 21, \"dateentity\": [{\"datasourceid\": 31}, {\"datasourceid\": 32}]}],"
            + "\"cbi_dimension_config\": [{\"id\": 23, \"datamodelid\": 21,"
            + " \"flatdimensions\": [{\"id\": 231, \"flatdimensionname\": \"区域\", \"dimensiontype\": \"NORMAL\"},"
            + " {\"id\": 232, \"flatdimensionname\": \"月份\", \"dimensiontype\": \"DATE\"}],"
            + " \"dimensionbill\": [{\"dimensionname\": \"区域\", \"dimensionclass\": \"NORMAL\", \"dimensionkey\": \"fcolumn0\", \"joindataset\": 31},"
            + " {\"dimensionname\": \"区域\", \"dimensionclass\": \"NORMAL\", \"dimensionkey\": \"fcolumn0\", \"joindataset\": 32}]}],"
            + "\"cbi_datamodel_semcnf\": [{\"id\": 24, \"datamodelid\": 21, \"entryentity1\": ["
            + "{\"id\": 241, \"indicator_name\": \"销售额\", \"indicatorkey\": \"fcolumn1\", \"measuretype\": \"original\", \"indicator_join_ds\": 31,"
            + " \"subentryentity\": [{\"datasourceid\": 31, \"metricfieldcode\": \"fcolumn1\", \"priority\": 1}]},"
            + "{\"id\": 242, \"indicator_name\": \"成本\", \"indicatorkey\": \"fcost\", \"measuretype\": \"original\", \"reach_rule\": \"1\", \"reach_name\": \"销售额\"},"
            + "{\"id\": 243, \"indicator_name\": \"毛利\", \"indicatorkey\": \"fcbicalculate2\", \"measuretype\": \"calculate\", \"indicator_computer\": \"销售额 - 成本\"}]}],"
            + "\"cbi_agent_base\": [{\"id\": 11, \"name\": \"智能体B\", \"datamodel\": 21, \"status\": \"saved\"}],"
            + "\"cbi_agent_dataconfig\": [{\"id\": 51, \"agentbaseid\": 11, \"datamodelid\": 21, \"synchronizationdimension_tag\": \"区域,月份,不存在\"}],"
            + "\"cbi_agent_role_config\": [{\"id\": 52, \"agentbaseid\": 11}]}";

    @BeforeEach
    void load() {
        Db.reset();
        Db.exec("create table t_cbi_a_31 (fcolumn0 varchar(20), fcolumn1 decimal(10,2), fcolumn2 varchar(10))");
        // Source 31 has two distinct regions in three rows and source 32 has two, one of them
        // shared, which the count and value tests below depend on.
        Db.exec("insert into t_cbi_a_31 values ('华东', 1, '2024-01'), ('华北', 2, '2024-02'), ('华东', 3, '2024-02')");
        Db.exec("create table t_cbi_a_32 (fcolumn0 varchar(20))");
        Db.exec("insert into t_cbi_a_32 values ('华东'), ('西南')");
        Db.load(MODEL);
    }

    @Test
    void renamedSourceFieldRenamesTheMetricItsFormulasReferencesAndRules() {
        // The rule refers to the metric by its display name, so renaming the source field must
        // rewrite this JSON too.
        String rule = "{\"ruleType\":\"KCTopN\",\"id\":\"R10\",\"isEnable\":\"1\",\"metrics\":[{\"name\":\"销售额\",\"value\":\"销售额\"}]}";
        // The detail is stored as a JSON string inside the loaded JSON, which is why the rule text
        // is encoded again.
        Db.load("{\"chatbi_agent_rules\": [{\"id\": 61, \"agentid\": 11, \"rulename\": \"KCTopN默认规则\", \"ruletype\": \"KCTopN\","
                + " \"ruleseq\": 1, \"enable\": true, \"rulelevel\": \"1\", \"ruledetail\": " + JSONObject.toJSONString(rule) + "}]}");
        SourceChangeContentDTO content = new SourceChangeContentDTO();
        content.setDataSourceId(31L);
        content.setChanges(Arrays.asList(
                new SourceChangeItemDTO(SourceChangeType.UPDATE_DISPLAY_NAME, "fcolumn1", "销售额", "营业额", "NUM", "METRIC", "METRIC"),
                // a field no metric of the model uses: nothing to delete
                new SourceChangeItemDTO(SourceChangeType.DELETE_METRIC, "fnone", "不存在", null, "NUM", "METRIC", "METRIC")));

        // Source 31 is the one model 21 takes 销售额 from, so the rename reaches the model and,
        // through it, agent 11.
        SourceChangeResult result = DataModelService.dataSourceChangeNotify(content);

        assertTrue(result.getSuccess(), result.getFailResults());
        // Names of the updated model and agent, joined with 、.
        assertEquals("模型A、智能体B", result.getSuccessResults());
        Map<String, Map<String, Object>> metrics = Db.rows("select findicator_name, findicator_computer, freach_name from t_cbi_datamodel_cnfd where fid = 24")
                .stream().collect(Collectors.toMap(r -> (String) r.get("findicator_name"), r -> r));
        assertEquals(Set.of("营业额", "成本", "毛利"), metrics.keySet());
        // 毛利's formula and 成本's reach name both named the metric by its old name and are rewritten
        // to the new one.
        assertEquals("营业额 - 成本", metrics.get("毛利").get("findicator_computer"));
        assertEquals("营业额", metrics.get("成本").get("freach_name"));
        String detail = (String) Db.rows("select fruledetail from t_cbi_agent_rule where fid = 61").get(0).get("fruledetail");
        assertEquals("营业额", JSONObject.parseObject(detail).getJSONArray("metrics").getJSONObject(0).getString("name"));
    }

    @Test
    void aFieldJoiningAMetricTakesTheNextPriorityAndARenameSplitsItUnderTheNewMetricsId() {
        // A biz config of agent 11 on model 21, which the rename below must reach.
        Db.load("{\"cbi_agent_bizdata\": [{\"id\": 55, \"agentbaseid\": 11, \"datamodelid\": 21}]}");
        SourceChangeContentDTO added = new SourceChangeContentDTO();
        added.setDataSourceId(32L);
        // fcolumn1 of source 32 joins the existing 销售额 metric, entry 241, which already has source
        // 31 at priority 1.
        added.setChanges(List.of(new SourceChangeItemDTO(SourceChangeType.NEW_ADD_METRIC, "fcolumn1", null, "销售额", "NUM", "METRIC", "METRIC")));
        DataModelService.dataSourceChangeNotify(added);
        // The new join gets the next free priority, 1 + 1 = 2.
        assertEquals(List.of(1, 2), Db.rows("select fpriority from t_cbi_join_message_cnf where fentryid = 241 order by fpriority")
                .stream().map(r -> ((Number) r.get("fpriority")).intValue()).collect(Collectors.toList()));

        SourceChangeContentDTO renamed = new SourceChangeContentDTO();
        renamed.setDataSourceId(31L);
        // The metric now has two sources, and a rename coming from just one of them creates a new
        // metric entry named 收入.
        renamed.setChanges(List.of(new SourceChangeItemDTO(SourceChangeType.UPDATE_DISPLAY_NAME, "fcolumn1", "销售额", "收入", "NUM", "METRIC", "METRIC")));
        DataModelService.dataSourceChangeNotify(renamed);
        Object newMetric = Db.rows("select fentryid from t_cbi_datamodel_cnfd where findicator_name = '收入'").get(0).get("fentryid");
        // The biz name row for 收入 is stored with the id of that new metric, kept as a string.
        assertEquals(String.valueOf(newMetric), Db.rows("select findexfieldid from t_cbi_agent_biz_namecf where findexfield = '收入'").get(0).get("findexfieldid"));
    }

    @Test
    void modelAndSourceReadQueries() {
        Db.load("{\"cbi_agent_base\": [{\"id\": 12, \"datamodel\": 21, \"status\": \"temp\"},"
                + " {\"id\": 13, \"name\": \"上线助手\", \"datamodel\": 21, \"status\": \"announced\"}]}");
        DataModelService service = DataModelService.defaultInstance;
        // Metrics are keyed by entry id; 241 carries its name, field code and the source it joins.
        Map<String, Object> metric = service.queryAllMetric(21L).get(241L);
        assertEquals(Arrays.asList("销售额", "fcolumn1", 31L), Arrays.asList(metric.get("indexName"), metric.get("indexCode"), metric.get("dataSourceId")));
        assertEquals(Set.of(231L, 232L), service.queryAllDimension(21L).keySet());
        // Only the NORMAL flat dimension is returned; the DATE one, 月份, is left out.
        assertEquals(Map.of("区域", 231L), DataModelService.queryFlatDimensions(21L));
        // Values of both joined sources, merged without duplicates: 华东 appears once.
        assertEquals(Set.of("华东", "华北", "西南"), DataModelService.queryDimensionValues(21L, "区域"));
        // a dimension the model does not have
        assertTrue(DataModelService.queryDimensionValues(21L, "客户").isEmpty());
        // Temp agent 12 is left out, while the saved and the announced agent count as users of the
        // model.
        assertEquals(Set.of(11L, 13L), ids(DataModelService.queryIsUsedByAgent(21L)));
        assertEquals(Set.of(13L), ids(DataModelService.queryIsUsedByOnlineAgent(21L)));
        List<Map<String, Object>> models = service.queryDataSourceReferencedBySourceId(31L);
        assertEquals(List.of(Map.of("id", 21L, "name", "模型A")), models);
        // The result is the fieldname of source 31's metric field, not its displayname.
        assertEquals("amount", DataModelService.querySaasIndicatorOriginName(31L));
        MetricModel model = JSONObject.parseObject("{\"metrics\":[{\"name\":\"销售表\",\"dimensions\":[{\"code\":\"month\",\"dateFormat\":\"yyyy-MM\"}]}]}", MetricModel.class);
        assertEquals("yyyy-MM", DataModelService.getTrdMetricDateFormat(model, "month", "销售表"));
        // A metric name with no match gives an empty string, not null.
        assertEquals("", DataModelService.getTrdMetricDateFormat(model, "month", "其他表"));
    }

    /**
     * The region count is 4, while the merged values in the read test above number 3, because 华东
     * is counted in each source.
     */
    @Test
    void dimensionCountsRecallDimensionsAndSourceFields() {
        // per source distinct counts, summed: 2 in source 31 and 2 in source 32
        assertEquals(4, DataModelService.countDimensionValues(21L, "区域"));
        // 月份 is a date dimension and 不存在 is no dimension of the model
        assertEquals(Map.of("区域", 231L), DataModelService.queryAgentRecallDimensionId(11L));
        DataSourceService sources = new DataSourceService();
        // Fields are keyed by field code and split by indextype: the two DIMENSION fields here,
        // the METRIC field in the next lines.
        assertEquals(Set.of("fcolumn0", "fcolumn2"), sources.queryAllDimension(31L).keySet());
        // The source keeps its own display name 营业额, apart from the model's metric name 销售额.
        assertEquals("营业额", sources.queryAllMetric(31L).get("fcolumn1").get("displayname"));
        assertEquals(Set.of("fcolumn1"), sources.queryAllMetric(31L).keySet());
    }

    @Test
    void allNodesOfTheTreeHoldingANode() {
        // Two trees: 1 holds 2 and 3, 2 holds 4; node 5 stands alone under 0.
        List<Map<String, String>> tree = Arrays.asList(node("1", "0"), node("2", "1"), node("3", "1"), node("4", "2"), node("5", "0"));
        // Asking for leaf 4 gives its whole tree from root 1 down, including sibling branch 3.
        assertEquals(Set.of("1", "2", "3", "4"), DataModelDimensionUpdateService.getAllNodesInTree(tree, "4"));
        assertEquals(Set.of("5"), DataModelDimensionUpdateService.getAllNodesInTree(tree, "5"));
        // an id no node carries
        assertTrue(DataModelDimensionUpdateService.getAllNodesInTree(tree, "9").isEmpty());
    }

    /**
     * Builds a tree node as a map with id and pid keys, the form getAllNodesInTree reads.
     */
    private static Map<String, String> node(String id, String pid) {
        Map<String, String> node = new HashMap<>();
        node.put("id", id);
        node.put("pid", pid);
        return node;
    }

    private static Set<Long> ids(List<Map<String, Object>> rows) {
        // The agent rows carry fid as a Long; the cast would fail on any other type.
        return rows.stream().map(r -> (Long) r.get("fid")).collect(Collectors.toCollection(HashSet::new));
    }
}
