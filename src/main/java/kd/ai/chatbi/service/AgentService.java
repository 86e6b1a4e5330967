/*
 * Keeps an agent's stored configuration in step with its data model and its business settings,
 * using the agent id as the key throughout. It deletes an agent's rows table by table, and it
 * rebuilds the rule rows in t_cbi_agent_rule from indicator data and business configuration
 * entries. It also fills the dimension-value table under a cap for each dimension and a cap across
 * all dimensions, reacts to data-model change notices, and copies an agent together with its
 * sub-documents. All methods are static and share no fields; the only state they share is the
 * database and the idMap counter map, which passes through the dimension-initialisation helpers.
 * Each write replaces what it finds: insertRule deletes rows of a type before inserting,
 * initAgentDataConfig clears dimension values before refilling them, and copyAgent saves the new
 * base record before any sub-document that points at it.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.DataModelIndicatorVO;
import kd.ai.chatbi.common.enums.AgentTabEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AgentCacheHelper;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.dslengine.dslrule.RuleType;
import kd.ai.chatbi.dslengine.dslrule.datamodel.KCBottomNRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.KCRankOfEntityRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.KCRankingRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.KCTopNRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.KCUserDefinedFilterRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.Metric;
import kd.ai.chatbi.dslengine.dslrule.datamodel.NARule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.NVRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.RelateMetricRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.Rule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.UpdatedField;
import kd.ai.chatbi.dslengine.dslrule.datamodel.UpdatedWhere;
import kd.ai.chatbi.dslengine.dslrule.datamodel.UserField;
import kd.ai.chatbi.service.agent.impl.AgentDataModelService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 智能体服务类
 */

public class AgentService {
    /**
     * Shared logger; every catch block in this class logs through it and does not rethrow, except
     * the one in copyAgent.
     */
    private static final Log log = LogFactory.getLog(AgentService.class);
    /**
     * Default row limit given to the KCRanking rule; it is kept as a string because setDefaultTopN
     * takes text.
     */
    private static final String DEFAULT_RANKING_LIMIT = "100";
    /**
     * Default N given to the KCTopN rule.
     */
    private static final String DEFAULT_TOP_LIMIT = "10";
    /**
     * Default sort direction shared by the KCRanking and KCTopN rules; the bottom-N and
     * rank-of-entity rules set their own directions inline.
     */
    private static final String DEFAULT_RANKING_ORDERBY = "DESC";
    /**
     * Form key, entry key and tag field of the agent data-configuration document; the tag field
     * holds a comma-separated list of dimension names to synchronise.
     */
    private static final String DATA_CONFIG_FORM = "cbi_agent_dataconfig";
    private static final String DATA_CONFIG_FORM_ENTRY = "entryentity";
    private static final String DATA_CONFIG_FORM_SYNCHRONIZATION_DIMENSION = "synchronizationdimension_tag";
    /**
     * Field on each agent sub-document that points back to the owning agent; initAgentDataConfig
     * filters on it.
     */
    private static final String AGENT_BASE_ID = "agentbaseid";
    private static final String DATA_MODEL_ID = "datamodelid";
    /**
     * Config key for the most values kept for one dimension; the value is read as text and passed
     * to Integer.parseInt, so a non-numeric setting throws inside initAgentDataConfig, which then
     * returns false.
     */
    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT = "max_recall_single_dimension_values_count";
    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF = "100000";
    /**
     * Config key for the most dimension values across all dimensions of one agent; it is compared
     * with the running seq counter in idMap.
     */
    private static final String MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT = "max_recall_total_dimension_values_count";
    private static final String MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT_DEF = "200000";
    private static final String DIMENSION_NAME = "dimensionname";
    private static final String DIMENSION_VALUE_NAME = "dimensionvaluename";
    private static final String DIMENSION_VALUE_UPDATE_TIME = "dimensionvalupdatetime";
    private static final String DIMENSION_ID = "dimensionid";
    /**
     * Dimension values shorter than this are stored unchanged; longer ones are cut by
     * shortenDimension.
     */
    private static final int MAX_DIMENSION_VALUE_LENGTH = 200;
    /**
     * Keys into the idMap counter map shared by the dimension-insert helpers; the entry seq field
     * also uses SEQ.
     */
    private static final String ENTRY_ID = "entryid";
    private static final String SEQ = "seq";

    /**
     * Removes an agent's stored data one group at a time: data config, advanced settings, base
     * info, business configuration, analysis configurations, and finally the agent row. Inside
     * each group the entry tables are deleted before their header, and both are keyed by the
     * header's fid. Any exception stops the remaining deletions and is only logged, so rows
     * already deleted stay deleted and the caller gets no signal.
     */
    public static void deleteAgent(Long agentId) {
        try {
            // 删除数据配置
            String sql = String.format("SELECT FID FROM %s WHERE fagentbaseid = %s", "t_cbi_agent_dataconfig", agentId);
            // Only the first matching row is read; if no data config exists for the agent the
            // lambda yields null.
            Long deleteId = DB.query(DBRoute.of("aidb"), sql, null, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getLong("fid");
                }
                return null;
            });
            // With no data config the two deletes are skipped, and the method continues with the
            // next group.
            if(deleteId != null){
                // The dimension-value rows use the data config's fid as their parent key, so they
                // are removed by that id before the header row.
                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_dimension_val_conf", deleteId);
                DB.execute(DBRoute.of("aidb"), sql);
                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_dataconfig", deleteId);
                DB.execute(DBRoute.of("aidb"), sql);
            }

            // 删除高级设置
            sql = String.format("SELECT FID FROM %s WHERE fagentbaseid = %s", "t_cbi_advanced_settings", agentId);
            deleteId = DB.query(DBRoute.of("aidb"), sql, null, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getLong("fid");
                }
                return null;
            });
            if(deleteId != null){
                // Prompt entries share the advanced-settings fid and are removed ahead of their
                // header.
                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_datamodel_prompt", deleteId);
                DB.execute(DBRoute.of("aidb"), sql);
                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_advanced_settings", deleteId);
                DB.execute(DBRoute.of("aidb"), sql);
            }


            // 删除基本信息
            sql = String.format("SELECT FID FROM %s WHERE fagentbaseid = %s", "t_cbi_agent_baseinfo", agentId);
            deleteId = DB.query(DBRoute.of("aidb"), sql, null, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getLong("fid");
                }
                return null;
            });
            if(deleteId != null){
                // Recommended-query entries hang off the base-info fid.
                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_recommend_queries", deleteId);
                DB.execute(DBRoute.of("aidb"), sql);
                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_baseinfo", deleteId);
                DB.execute(DBRoute.of("aidb"), sql);
            }

            // 删除业务化配置
            Map<String, Object> bizData = SQLUtil.queryDataOne("select fid from t_cbi_agent_bizdata where fagentbaseid = ?",
                    Collections.singletonList("fid"), new Object[]{agentId});
            if(bizData != null){
                // The cast expects the fid column to come back as a Long; any other numeric type
                // would throw ClassCastException and end the whole deletion.
                long businessConfigId = (long) bizData.get("fid");
                // The name, package, filter and fallback entry tables all key on the
                // business-config fid, so each is cleared before the header at the end of this
                // block.
                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_biz_namecf", businessConfigId);
                DB.execute(DBRoute.of("aidb"), sql);

                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_biz_packagecf", businessConfigId);
                DB.execute(DBRoute.of("aidb"), sql);

                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_biz_filtercf", businessConfigId);
                DB.execute(DBRoute.of("aidb"), sql);

                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_biz_fallback", businessConfigId);
                DB.execute(DBRoute.of("aidb"), sql);

                sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_bizdata", businessConfigId);
                DB.execute(DBRoute.of("aidb"), sql);
            }

            // An agent can own several analysis configurations, so every row is read and each one
            // is removed with its entries.
            List<Map<String, Object>> analysisConfigs = SQLUtil.queryData("select fid from t_cbi_agent_analysis where fagentbaseid = ?",
                    Collections.singletonList("fid"),
                    new Object[]{agentId});

            if (CollectionUtils.isNotEmpty(analysisConfigs)) {
                for (Map<String, Object> analysisConfig : analysisConfigs) {
                    long analysisConfigId = (long) analysisConfig.get("fid");
                    sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_analysisentry", analysisConfigId);
                    DB.execute(DBRoute.of("aidb"), sql);

                    sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_analysis", analysisConfigId);
                    DB.execute(DBRoute.of("aidb"), sql);
                }
            }

            //删除智能体基本数据
            sql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_agent_base", agentId);
            DB.execute(DBRoute.of("aidb"), sql);
        } catch (Exception e) {
            log.error("删除数据异常：", e);
        }
    }

    /**
     * Rebuilds an agent's level-1 rules from its business configuration and its indicators. The
     * data model id resolves entry ids to field names, and the business-config document provides
     * three entry collections that become NA, NV and KCUserDefinedFilter rules. After those come
     * four default indicator rules. Each group sits in its own try, so a failure in one is logged
     * and the rest still run. The business-config document is read without a null check, so it
     * must exist for this agent.
     */
    public static void saveRule(Long agentId){
        String sql = "select fdatamodel from t_cbi_agent_base where fid = ?";
        // Yields null when the agent row is missing; getAllDimensionMetric then receives null.
        Long datamodelId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId},rs -> {
            if (rs.next()) {
                return rs.getLong("fdatamodel");
            }
            return null;
        });
        // 加载业务化配置数据
        QFilter qFilter = new QFilter("agentbaseid", "=", agentId);
        DynamicObject namecf = BusinessDataServiceHelper.loadSingle("cbi_agent_bizdata", new QFilter[] {qFilter});
        DynamicObjectCollection namecfs = namecf.getDynamicObjectCollection("nameconfigentry");
        // Maps String entry id to field name for both metrics and dimensions; covertToNVRule uses
        // it to turn the package ids into names.
        Map<String, String> data = getAllDimensionMetric(datamodelId);


        // 口语化字段 覆盖更新
        try {
            // Rows whose dragconfig is blank come back as null and are dropped, so they produce no
            // rule.
            List<NARule> naRules = namecfs.stream().map(dynamicObject -> covertToNARule(dynamicObject, data)).filter(Objects::nonNull).collect(Collectors.toList());
            // The type string must match the ruleType set on the rules, because insertRule first
            // deletes existing rows by this value.
            insertRule(naRules, agentId, "NA");
        } catch (Exception e) {
            log.error("保存naRules规则数据异常：", e);
        }
        // 业务查询配置 覆盖更新
        try {
            DynamicObjectCollection packagecfs = namecf.getDynamicObjectCollection("packageconfigentry");
            List<NVRule> nvRules = packagecfs.stream().map(dynamicObject -> covertToNVRule(dynamicObject, data)).filter(Objects::nonNull).collect(Collectors.toList());
            insertRule(nvRules, agentId, "NV");
        } catch (Exception e) {
            log.error("保存nvRules规则数据异常：", e);
        }
        // 别名条件
        try {
            DynamicObjectCollection filtercfs = namecf.getDynamicObjectCollection("filterconfigentry");
            // Rows with a blank alias condition and status "0" are dropped; every other row
            // becomes a filter rule.
            List<KCUserDefinedFilterRule> nickNameRules = filtercfs.stream().map(AgentService::covertToNNameRule).filter(Objects::nonNull).collect(Collectors.toList());
            insertRule(nickNameRules, agentId, "KCUserDefinedFilter");
        } catch (Exception e) {
            log.error("保存nickNameRules规则数据异常：", e);
        }

        // 指标模型
        try {
            // The indicator-based rules ignore the business configuration. Each of the four types
            // replaces the agent's previous rows of that type.
            List<DataModelIndicatorVO> indicators = AgentDataModelService.getIndicatorsByAgent(agentId);
            List<KCRankingRule> rankingRules = covertToKCRankingRule(indicators);
            insertRule(rankingRules, agentId, RuleType.KCRanking.name());

            List<KCTopNRule> topNRules = covertToKCTopNRule(indicators);
            insertRule(topNRules, agentId, RuleType.KCTopN.name());

            List<KCRankOfEntityRule> rankOfEntityRules = covertToRankOfEntityRule(indicators);
            insertRule(rankOfEntityRules, agentId, RuleType.KCRankOfEntity.name());

            List<KCBottomNRule> bottomNRules = covertToBottomNRule(indicators);
            insertRule(bottomNRules, agentId, RuleType.KCBottomN.name());
        } catch (Exception e) {
            log.error("保存指标模型规则数据异常：", e);
        }

    }

    /**
     * 实体排名规则
     */
    private static List<KCRankOfEntityRule> covertToRankOfEntityRule(List<DataModelIndicatorVO> indicators) {
        // Builds one default rank-of-entity rule: id R1, order 10, range size 5 and descending
        // default order. Its metrics are the indicators whose evaluation method is "2", each
        // sorted ascending. For example, indicators Sales (method "1") and Cost (method "2") give
        // a single metric Cost ASC.
        KCRankOfEntityRule rankingRule = new KCRankOfEntityRule();
        rankingRule.setId("R1");
        rankingRule.setRuleType(RuleType.KCRankOfEntity.name());
        rankingRule.setName("KCRankOfEntity默认规则");
        rankingRule.setOrder(10);
        rankingRule.setComment("智能体KCRankOfEntity规则");
        rankingRule.setIsEnable("1");
        rankingRule.setDefaultRangeSize(5);
        rankingRule.setDefaultOrderBy("DESC");
        // Indicator name is used as both the metric's name and its value; indicators with any
        // other evaluation method map to null and are filtered out.
        List<Metric> metrics = indicators.stream().map(indicator -> {
            if ("2".equals(indicator.getEvaluationMethod())) {
                Metric metric = new Metric();
                metric.setName(indicator.getIndicatorName());
                metric.setValue(indicator.getIndicatorName());
                metric.setOrderBy("ASC");
                return metric;
            } else {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
        rankingRule.setMetrics(metrics);
        return Collections.singletonList(rankingRule);
    }

    /**
     * Builds one default bottom-N rule with id R11, order 1, N of 10, ascending order and an empty
     * metric list.
     */
    private static List<KCBottomNRule> covertToBottomNRule(List<DataModelIndicatorVO> indicators) {
        KCBottomNRule bottomNRule = new KCBottomNRule();
        bottomNRule.setId("R11");
        bottomNRule.setRuleType(RuleType.KCBottomN.name());
        bottomNRule.setName("KCBottomN默认规则");
        bottomNRule.setOrder(1);
        bottomNRule.setComment("智能体KCBottomN规则");
        bottomNRule.setIsEnable("1");
        bottomNRule.setDefaultBottomN("10");
        bottomNRule.setDefaultOrderBy("ASC");
        bottomNRule.setMetrics(Collections.emptyList());
        return Collections.singletonList(bottomNRule);
    }

    /**
     * 指标维度排名
     */
    private static List<KCTopNRule> covertToKCTopNRule(List<DataModelIndicatorVO> indicators) {
        // Builds one default top-N rule with id R10 and order 1, using DEFAULT_TOP_LIMIT (10) and
        // DESC, with an empty metric list.
        KCTopNRule topNRule = new KCTopNRule();
        topNRule.setId("R10");
        topNRule.setRuleType(RuleType.KCTopN.name());
        topNRule.setName("KCTopN默认规则");
        topNRule.setOrder(1);
        topNRule.setComment("智能体KCTopN规则");
        topNRule.setIsEnable("1");
        topNRule.setDefaultTopN(DEFAULT_TOP_LIMIT);
        topNRule.setDefaultOrderBy(DEFAULT_RANKING_ORDERBY);
        topNRule.setMetrics(Collections.emptyList());
        return Collections.singletonList(topNRule);
    }

    /**
     * 指标维度排名
     */
    private static List<KCRankingRule> covertToKCRankingRule(List<DataModelIndicatorVO> indicators) {
        // Builds one default ranking rule: id R1, limit 100 and DESC by default, with ascending
        // metrics for every indicator whose evaluation method is "2". This matches the metric
        // selection in covertToRankOfEntityRule.
        KCRankingRule rankingRule = new KCRankingRule();
        rankingRule.setId("R1");
        rankingRule.setRuleType(RuleType.KCRanking.name());
        rankingRule.setName("KCRanking默认规则");
        rankingRule.setOrder(1);
        rankingRule.setComment("智能体KCRanking规则");
        rankingRule.setIsEnable("1");
        rankingRule.setDefaultTopN(DEFAULT_RANKING_LIMIT);
        rankingRule.setDefaultOrderBy(DEFAULT_RANKING_ORDERBY);
        List<Metric> metrics = indicators.stream().map(indicator -> {
            if ("2".equals(indicator.getEvaluationMethod())) {
                Metric metric = new Metric();
                metric.setName(indicator.getIndicatorName());
                metric.setValue(indicator.getIndicatorName());
                metric.setOrderBy("ASC");
                return metric;
            } else {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
        rankingRule.setMetrics(metrics);
        return Collections.singletonList(rankingRule);
    }

    /**
     * Turns one name-config entry into an NA rule that links a single indicator field to the
     * comma-separated fields dragged onto it. The blank check uses dragconfig, but the updated
     * fields come from dragconfigdisplay. Example: seq 3, indexfield "Revenue" and
     * dragconfigdisplay "Cost,,Profit" give id R3, order 3, name "实际指标1拖N-Revenue" and updated
     * fields Cost and Profit; the empty middle piece is skipped.
     */
    public static NARule covertToNARule(DynamicObject dynamicObject, Map<String, String> data) {
        String dragconfigdisplay = dynamicObject.getString("dragconfig");
        if(StringUtils.isBlank(dragconfigdisplay)){
            return null;
        }
        NARule nARule = new NARule();

        // Id and order both come from the entry's seq, so two entries with the same seq get the
        // same rule id.
        nARule.setId("R" + dynamicObject.getInt(SEQ));
        nARule.setRuleType("NA");
        nARule.setOrder(dynamicObject.getInt(SEQ));
        nARule.setIsEnable("1");
        //nA 必须只有一个
        UserField userField = new UserField();
        userField.setName(dynamicObject.getString("indexfield"));
        userField.setValue(dynamicObject.getString("indexfield"));
        nARule.setName("实际指标1拖N-"+userField.getName());
        List<UserField> userFields = Collections.singletonList(userField);
        nARule.setUserFields(userFields);
        // The variable is reused: after the blank check on dragconfig, it now holds the display
        // text that gets split.
        dragconfigdisplay = dynamicObject.getString("dragconfigdisplay");

        List<UpdatedField> updatedFields = Arrays.stream(dragconfigdisplay.split(",")).map(s -> {
            if (StringUtils.isBlank(s)) {
                return null;
            }
            UpdatedField updatedField = new UpdatedField();
            updatedField.setName(s);
            updatedField.setValue(s);
            return updatedField;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        nARule.setUpdatedFields(updatedFields);
        return nARule;
    }

    /**
     * 将 DataModelIndicatorVO 列表转换为 RelateMetricRule 列表。
     * 每个 RelateMetricRule 包含用户字段、更新字段等信息，用于描述该指标与其他指标的关联关系。
     *
     * @param indicators 数据模型指标视图对象列表，包含指标内容和关联信息
     * @return 返回转换后的 RelateMetricRule 列表
     */
    public static List<RelateMetricRule> covertToRelateMetricRule(List<DataModelIndicatorVO> indicators) {
        // 初始化一个 ArrayList，用于存储转换后的 RelateMetricRule 对象
        List<RelateMetricRule> relateMetricRules = new ArrayList<>(4);

        // 检查输入的指标列表是否为空
        if (indicators != null && !indicators.isEmpty()) {

            // 创建一个 Map，用于存放 indicatorKey 到 indicatorName 的映射，便于后续查找
            Map<String, String> map = new HashMap<>(8);
            // 将每个 DataModelIndicatorVO 的 indicatorKey 和 indicatorName 存入 map
            indicators.forEach(indicator -> map.put(indicator.getIndicatorKey(), indicator.getIndicatorName()));

            // 遍历指标列表，处理每个指标
            for (int i = 0; i < indicators.size(); i++) {
                // 获取第 i 个指标
                DataModelIndicatorVO indicator = indicators.get(i);
                // 获取当前指标的 comparetarget（比较目标）
                String comparetarget = indicator.getComparetarget();

                // 如果 comparetarget 不为空且存在于 map 中
                if (StringUtils.isNotBlank(comparetarget) && StringUtils.isNotBlank(map.get(comparetarget))) {
                    // 创建一个新的 RelateMetricRule 对象
                    RelateMetricRule relateMetricRule = new RelateMetricRule();
                    // 设置规则的 ID，格式为 "R" + 索引
                    relateMetricRule.setId("R" + i);
                    // 设置规则类型为 "RelateMetric"
                    relateMetricRule.setRuleType("RelateMetric");
                    // 设置规则的顺序
                    relateMetricRule.setOrder(i);
                    // 设置规则为启用状态
                    relateMetricRule.setIsEnable("1");

                    // 创建一个 UserField 对象，记录当前指标
                    UserField userField = new UserField();
                    // Example: indicator 0 (key k1, name Revenue, comparetarget k2) and indicator
                    // 1 (key k2, name Budget) give one rule R0 whose user field is Revenue and
                    // whose updated field is Budget. A comparetarget that names no key in the map
                    // gives no rule.
                    userField.setName(indicator.getIndicatorName());
                    userField.setValue(indicator.getIndicatorName());
                    // 设置规则的名称
                    relateMetricRule.setName("关联指标召回-对比" + indicator.getIndicatorName());
                    // 将 userField 添加到规则的 userFields 中
                    List<UserField> userFields = Collections.singletonList(userField);
                    relateMetricRule.setUserFields(userFields);

                    // 获取 comparetarget 对应的指标名称
                    String s = map.get(comparetarget);
                    // 创建一个 UpdatedField 对象，记录比较目标
                    UpdatedField updatedField = new UpdatedField();
                    updatedField.setName(s);
                    updatedField.setValue(s);
                    // 将 updatedField 存入规则的 updatedFields 中
                    relateMetricRule.setUpdatedFields(Collections.singletonList(updatedField));
                    // 将该规则添加到结果列表中
                    relateMetricRules.add(relateMetricRule);
                }

                // 获取当前指标的 reachRule 和 reachName（达标规则和达标指标）
                String reachRule = indicator.getReachRule();
                // An indicator that has both a compare target and a reach name adds two rules, and
                // both carry the same id "R"+i and the same order i.
                String reachName = indicator.getReachName();
                // 如果 reachRule 为 "1" 且 reachName 不为空
                if ("1".equalsIgnoreCase(reachRule) && StringUtils.isNotBlank(reachName)) {
                    // 创建一个新的 RelateMetricRule 对象
                    RelateMetricRule relateMetricRule = new RelateMetricRule();
                    // 设置规则的 ID，格式为 "R" + 索引
                    relateMetricRule.setId("R" + i);
                    // 设置规则类型为 "RelateMetric"
                    relateMetricRule.setRuleType("RelateMetric");
                    // 设置规则的顺序
                    relateMetricRule.setOrder(i);
                    // 设置规则为启用状态
                    relateMetricRule.setIsEnable("1");

                    // 创建一个 UserField 对象，记录当前指标
                    UserField userField = new UserField();
                    userField.setName(indicator.getIndicatorName());
                    userField.setValue(indicator.getIndicatorName());
                    // 设置规则的名称
                    relateMetricRule.setName("关联指标召回-目标值-" + indicator.getIndicatorName());
                    // 将 userField 添加到规则的 userFields 中
                    List<UserField> userFields = Collections.singletonList(userField);
                    relateMetricRule.setUserFields(userFields);

                    // 创建一个 UpdatedField 对象，记录达标指标
                    UpdatedField updatedField = new UpdatedField();
                    // The reach name is used as given and is not resolved through the key map,
                    // unlike comparetarget above.
                    updatedField.setName(reachName);
                    updatedField.setValue(reachName);
                    // 将 updatedField 存入规则的 updatedFields 中
                    relateMetricRule.setUpdatedFields(Collections.singletonList(updatedField));
                    // 将该规则添加到结果列表中
                    relateMetricRules.add(relateMetricRule);
                }
            }
        }
        // 返回转换后的 RelateMetricRule 列表
        return relateMetricRules;
    }


    /**
     * 别名条件
     * @param dynamicObject 数据库实体对象
     * @return KCUserDefinedFilterRule 业务规则对象
     */
    public static KCUserDefinedFilterRule covertToNNameRule(DynamicObject dynamicObject) {
        // Returns null only when the alias condition is blank and the status text is exactly "0".
        // An enabled row with a blank alias still yields a rule, and its where-clause name and
        // value are blank.
        String indexfieldid = dynamicObject.getString("aliascondition"); // 获取别名条件
        String filterstatus  = dynamicObject.getString("filterstatus");
        // 若别名条件为空且未启用，则过滤掉
        if(StringUtils.isBlank(indexfieldid) && filterstatus.equals("0")){
            return null;
        }
        KCUserDefinedFilterRule nARule = new KCUserDefinedFilterRule(); // 创建过滤规则对象

        // 设置基本信息
        nARule.setId(dynamicObject.getPkValue().toString()); // 设置唯一 ID
        nARule.setRuleType("KCUserDefinedFilter"); // 设置规则类型
        nARule.setNickName(dynamicObject.getString("filtername")); // 设置过滤名
        nARule.setName("口语化过滤条件-" + nARule.getNickName()); // 设置规则名称
        nARule.setOrder(dynamicObject.getInt(SEQ)); // 设置规则执行顺序
        // Enablement is read here as a boolean, while the null check above compares the same
        // field's text with "0".
        nARule.setIsEnable(dynamicObject.getBoolean("filterstatus") ? "1" : "0"); // 根据状态设置规则启用与否

        // 设置更新条件
        UpdatedWhere updatedWhere = new UpdatedWhere();
        updatedWhere.setName(dynamicObject.getString("aliascondition")); // 设置更新条件名称
        updatedWhere.setValue(dynamicObject.getString("aliascondition")); // 设置更新条件值
        nARule.setUpdatedWheres(Collections.singletonList(updatedWhere)); // 包装成单元素列表

        return nARule;
    }

    /**
     * 将数据库实体对象转换为 NVRule 业务规则对象
     * @param dynamicObject 数据库实体对象
     * @param args 字段名称映射表，用于显示字段名称
     * @return NVRule 业务规则对象
     */
    public static NVRule covertToNVRule(DynamicObject dynamicObject, Map<String, String> args) {
        // Turns one package-config entry into an NV rule: the package name is the user field, and
        // each comma-separated id in packagegroup is resolved through args to a field name.
        // Example: packagegroup "101,,102" with args {101: Region, 102: Product} gives updated
        // fields Region and Product.
        String indexfieldid = dynamicObject.getString("packagegroup"); // 获取包含的字段信息
        if(StringUtils.isBlank(indexfieldid)){
            return null;
        }
        NVRule nARule = new NVRule();
        // As in covertToNARule, id and order both come from seq.
        nARule.setId("R" + dynamicObject.getInt(SEQ));  // 设置规则ID，格式为"R"后接序号
        nARule.setRuleType("NV"); // 设置规则类型为NV
        nARule.setIsEnable(dynamicObject.getBoolean("packagestatus") ? "1" : "0"); // 根据状态设置是否启用
        nARule.setOrder(dynamicObject.getInt(SEQ));  // 设置规则顺序

        // 设置用户字段
        UserField userField = new UserField();
        userField.setName(dynamicObject.getString("packagename")); // 设置字段名称
        userField.setValue(dynamicObject.getString("packagename")); // 设置字段值
        List<UserField> userFields = Collections.singletonList(userField); // 创建用户字段列表
        nARule.setUserFields(userFields); // 设置用户字段
        nARule.setName("业务查询配置-"+userField.getName());

        // 转换字段为更新字段
        List<UpdatedField> updatedFields = Arrays.stream(indexfieldid.split(",")) // 分割字段
                .map(s -> {
                    if (StringUtils.isBlank(s)) { // 如果字段值为空或空字符串，则返回null
                        return null;
                    }
                    // An id that is missing from args gives null here, and the UpdatedField is
                    // still kept with a null name and value, because only blank ids are dropped.
                    String value = args.get(s); // 根据字段ID获取显示名称
                    UpdatedField updatedField = new UpdatedField();
                    updatedField.setName(value); // 设置更新字段名称
                    updatedField.setValue(value); // 设置更新字段值
                    return updatedField;
                })
                .filter(Objects::nonNull) // 过滤掉null值
                .collect(Collectors.toList()); // 收集为列表
        nARule.setUpdatedFields(updatedFields); // 设置更新字段列表
        return nARule;
    }

    /**
     * Merges metrics first and dimensions second into one map from String.valueOf(entryId) to
     * indexName. A dimension that shares an entry id with a metric overwrites it, and a row
     * without entryId is stored under the key "null". indexName must be a String or the cast
     * throws.
     */
    private static Map<String, String> getAllDimensionMetric(Long dataModelId) {
        Map<Long, Map<String, Object>> allMetric = DataModelService.defaultInstance.queryAllMetric(dataModelId);
        Map<String, String> data = new HashMap<>(20);
        allMetric.forEach((key, value) -> {
            // 转为字符串
            String s = data.put(String.valueOf(value.get("entryId")), (String) value.get("indexName"));
        });
        // Dimensions are queried for the same data model, and they can overwrite the metric names
        // written above.
        Map<Long, Map<String, Object>> allDimension = DataModelService.defaultInstance.queryAllDimension(dataModelId);
        allDimension.forEach((key, value) -> {
            // 转为字符串
            String s = data.put(String.valueOf(value.get("entryId")),(String) value.get("indexName"));
        });
        return data;
    }

    /**
     * Replaces all level-1 rows of one rule type for an agent. Rows are built first, then every
     * existing row with this agent, type and level "1" is deleted, and then the new rows are
     * batch-inserted. An empty list therefore clears that type and inserts nothing. Each row
     * stores the rule serialised as JSON in both detail columns, and it records the current user
     * as both creator and modifier with the same timestamp.
     */
    private static void insertRule(List<? extends Rule> nvRules, Long agentId, String type) {
        String insertSql = "insert into t_cbi_agent_rule(fid, fagentid, frulename,fruletype,fseq,fenable,fruledetail,fruledetail_tag,fcreater,fmodifier,fcreatedate,fmodifydate,frulelevel) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        Date now = new Date();
        // Requires a current RequestContext; the user id is read once and shared by every row.
        long userid = RequestContext.get().getCurrUserId();

        // 将nvRules转换为Object数组的List
        List<Object[]> datas = nvRules.stream().map(nvRule -> new Object[]{
                ID.genLongId(),
                agentId,
                nvRule.getName(),
                nvRule.getRuleType(),
                nvRule.getOrder(),
                nvRule.getIsEnable(),
                JSONObject.toJSONString(nvRule),
                JSONObject.toJSONString(nvRule),
                userid,
                userid,
                now,
                now,
                "1"
        }).collect(Collectors.toList());

        // 先删除已经存在的规则
        String deletesql = "delete from t_cbi_agent_rule where fagentid = ? and fruletype = ? and frulelevel = ? ";
        // The type argument, not each rule's own ruleType, selects what is deleted, so callers
        // pass the same value the rules carry.
        DB.execute(DBRoute.of("aidb"), deletesql, new Object[]{agentId, type, "1"});

        // executeBatch is skipped for an empty row list, so an empty input leaves only the
        // deletion.
        if (!datas.isEmpty()) {
            // 执行批量插入
            DB.executeBatch(DBRoute.of("aidb"), insertSql, datas);
        }
    }

    /**
     * 保存智能体绑定的数据模型关联的指标扩充规则
     * @param dataModelId 数据模型id
     */
    public static void saveAgentRuleAboutDataModel(long dataModelId){
        // For each agent bound to the data model, rebuilds the four indicator rule types plus
        // RelateMetric rules from that agent's indicators. A failure for one agent is logged and
        // the loop goes on to the next. The NA, NV and filter rules from the business
        // configuration are left untouched here.
        String agentFormId = "cbi_agent_base";
        DynamicObject[] agents = BusinessDataServiceHelper.load(agentFormId, "fid,fname",
                new QFilter[] {new QFilter("datamodel","=",dataModelId)});
        if(agents != null){
            for (DynamicObject agent : agents){
                // The primary key is cast to long, which expects the base form's id to be a Long.
                long agentId = (long) agent.getPkValue();
                try{
                    List<DataModelIndicatorVO> indicators = AgentDataModelService.getIndicatorsByAgent(agentId);
                    List<KCRankingRule> rankingRules = covertToKCRankingRule(indicators);
                    insertRule(rankingRules, agentId, RuleType.KCRanking.name());

                    List<KCRankOfEntityRule> rankOfEntityRules = covertToRankOfEntityRule(indicators);
                    insertRule(rankOfEntityRules, agentId, RuleType.KCRankOfEntity.name());

                    List<KCTopNRule> topNRules = covertToKCTopNRule(indicators);
                    insertRule(topNRules, agentId, RuleType.KCTopN.name());

                    List<KCBottomNRule> bottomNRules = covertToBottomNRule(indicators);
                    insertRule(bottomNRules, agentId, RuleType.KCBottomN.name());

                    // 关联指标
                    List<RelateMetricRule> relateMetricRule = covertToRelateMetricRule(indicators);
                    insertRule(relateMetricRule, agentId, RuleType.RelateMetric.name());
                }catch (Exception e){
                    log.error("保存业务规则出错saveAgentRuleAboutDataModel",e);
                }
            }
        }
    }

    /**
     * 数据模型变更通知
     */
    public static void dataModelChangeNotify(SourceChangeContentDTO contentDTO, AgentModelSyncResult result){
        // Spreads a data-model change to every agent that uses the model. Agent ids are collected
        // from the usage query and recorded as successes in result first. Then the data-config and
        // business-config updaters receive the same contentDTO and result. Finally each agent's
        // cached data model is cleared so the next read reloads it.
        log.info("AgentService dataModelChangeNotify start,开启变更");
        List<Map<String,Object>> mapList = DataModelService.queryIsUsedByAgent(contentDTO.getDataModelId());
        // No referencing agents means nothing is updated and result is left unchanged.
        if(mapList.isEmpty()){
            log.info("AgentService dataModelChangeNotify end,结束变更,无引用无需变更");
            return;
        }
        // The fid column is cast to Long, so the usage query must return it in that type.
        List<Long> agentIds = mapList.stream().map(map -> (Long) map.get("fid")).collect(Collectors.toList());
        // Ids are added as successes before the updates run; the updaters receive result and can
        // record their own outcome.
        result.addAgentSuccessIds(agentIds);
        log.info("开始同步数据模型变更到智能体,变动入参contentDTO:{}",JSONObject.toJSONString(contentDTO));
        // 修改数据配置
        AgentUpdateService.agentDataConfigUpdate(contentDTO, result);
        // 修改业务配置
        AgentBizDataUpdateService.processAgentBizDataChange(contentDTO,mapList, result);
        // Cache eviction runs per agent in its own try, so one failed eviction does not stop the
        // others.
        for (Map<String, Object> agentMap : mapList) {
            Long agentId = (Long)agentMap.get("fid");
            //清除智能体关于数据模型缓存
            try {
                AgentCacheHelper.removeAgentDataModel(String.valueOf(agentId));
            } catch (Exception e) {
                log.error("AgentService dataModelChangeNotify removeAgentDataModel error",e);
            }
        }
        log.info("AgentService dataModelChangeNotify end,结束变更,result:{}",JSONObject.toJSONString(result));
    }

    /**
     * Returns the ids of all agent base records whose datamodel field equals the given id, or an
     * empty list when none match.
     */
    private static List<Long> queryAgentByDataModelId(long dataModelId){
        QFilter qFilter = new QFilter("datamodel","=",dataModelId);
        DynamicObjectCollection ids = QueryServiceHelper.query("cbi_agent_base", "id",new QFilter[]{qFilter});
        return ids.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 初始化智能体数据配置
     * @param agentId 智能体id
     * @return true表示成功，false表示失败
     */
    public static boolean initAgentDataConfig(long agentId){
        // Rebuilds the agent's dimension-value rows. It reads the dimension list from the data
        // config, deletes the old rows, queries and inserts values dimension by dimension against
        // the shared idMap counters, writes the recall keyword stores, and stamps the
        // synchronisation time. Any exception, including a missing data config at 669, is logged
        // and turns into false.
        try {
            log.info("AgentService initAgentDataConfig start,初始化智能体数据配置,agentId:{}",agentId);
            log.info("========== 启动时间：{} ===========",LocalDateTime.now());
            long beginTime = System.currentTimeMillis();
            QFilter qf = new QFilter(AGENT_BASE_ID,"=", agentId);
            DynamicObject dataConfig = QueryServiceHelper.queryOne(DATA_CONFIG_FORM,
                    String.format("id,%s", DATA_CONFIG_FORM_SYNCHRONIZATION_DIMENSION),new QFilter[]{qf});

            // queryOne is dereferenced directly; if the agent has no data config, this throws, and
            // the method returns false.
            String synchronizationDimension = dataConfig.getString(DATA_CONFIG_FORM_SYNCHRONIZATION_DIMENSION);
            // No selected dimensions means success with nothing deleted, written or stamped.
            if(kd.ai.chatbi.common.utils.StringUtils.isBlank(synchronizationDimension))
                return true;

            // The result is a HashSet, so the order in which dimensions are processed, and
            // therefore which ones are cut off by the total cap, is not fixed.
            Set<String> dimensions = extractPairs(synchronizationDimension);
            String sql = "select fdatamodel from t_cbi_agent_base where fid = ?";
            // A missing agent row yields 0L instead of null.
            Long dataModelId = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentId}, rs -> {
                if (rs.next()) {
                    return rs.getLong("fdatamodel");
                }
                return 0L;
            });
            Long dataConfigId = dataConfig.getLong("id");
            // The old values are deleted before any new value is queried, so a run that stops
            // early leaves only the rows written so far.
            deleteDimensionConfig(dataConfigId);
            // Maps dimension name to dimension id; these ids are written with each value row.
            Map<String,Long> flatDimension = DataModelService.queryFlatDimensions(dataModelId);
            // Running counters shared by every dimension in this run: the entry id starts from one
            // freshly generated id and seq starts at 0. Each inserted row advances both by one.
            Map<String, Object> idMap = new HashMap<>(2);
            idMap.put(ENTRY_ID,ID.genLongId());
            idMap.put(SEQ, 0);
            // The loop stops at the first dimension that hits the total cap; the remaining
            // dimensions are skipped, but the keyword writes below still run.
            for (String dimension : dimensions){
                boolean updateResult = updateDataConfigDimension(dimension,dataModelId,flatDimension,idMap,dataConfigId);
                if(!updateResult)
                    break;
            }

            // 写入关键字库
            RecallProxyService recallProxyService =
                    (RecallProxyService) ServiceFactory.getService("RecallProxyService");
            // Keyword stores are refreshed even after an early break, so they reflect whatever
            // rows were written.
            recallProxyService.writeDataConfigKeyword(agentId);
            recallProxyService.writeSearchConfigKeyword(agentId,true,true,true,true);
            recallProxyService.writeRcommQuestionConfigKeyword(agentId);
            // The sync time is stamped only after the keyword writes succeed; an exception before
            // this line leaves the old timestamp.
            updateSynchronizationTime((Long)dataConfig.getPkValue());
            log.info("========== 结束时间：{} ===========",LocalDateTime.now());
            long endTime = System.currentTimeMillis();
            // Integer division truncates to whole seconds, so 2500 ms is logged as 2.
            log.info("AgentService initAgentDataConfig end,结束初始化智能体数据配置,耗时：{}s",(endTime - beginTime)/1000 );
            return true;
        } catch (Exception e) {
            log.error("初始化智能体数据配置失败", e);
            return false;
        }
    }

    /**
     * Dimension-value rows use the data config's id as fid, so this removes every value row of
     * that config.
     */
    private static void deleteDimensionConfig(long dataConfigId){
        String deleteSql = "delete from t_cbi_dimension_val_conf where fid = ?";
        // 删除已有的维度值配置
        DB.execute(DBRoute.of("aidb"), deleteSql, new Object[]{dataConfigId});
    }

    /**
     * 分批插入数据库，超过上限的直接过滤
     * @param dataConfigId 数据库存储对象id
     * @param dimension 维度名称
     * @param modifyDimensions 维度值
     * @param dimensionId 维度id
     */
    private static boolean insertIntoDb(Long dataConfigId, String dimension, Set<String> modifyDimensions, Long dimensionId, Map<String, Object> idMap){
        // Inserts one dimension's values in batches of 1000 and returns false once the total cap
        // is reached. The counters are advanced by generateInsertSql before the cap is checked, so
        // overflow is how far the seq now sits past the cap. Example: cap 200000, seq 199500 and a
        // batch of 1000 give seq 200500 and overflow 500, so the first 500 rows are written and
        // the method returns false.
        String insertSql = "insert into t_cbi_dimension_val_conf (fid,fentryid,fseq,fdimensionname,fdimensionvaluename,fdimensionid,fdimensionvalupdatetime) values (?,?,?,?,?,?,?)";
        // The total cap is read again here, separately from the read in updateDataConfigDimension.
        int maxTotal = Integer.parseInt(ChatBiConfig.getConfigValue(MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT, MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT_DEF));

        // 分批入库，一批1000条数据
        List<Set<String>> modifySets = splitSet(modifyDimensions, 1000);
        for (Set<String> modifySet: modifySets){
            List<Object[]> insertData = generateInsertSql(modifySet, dataConfigId, dimension, dimensionId,idMap);
            // When seq ends exactly on the cap, overflow is 0: the whole batch is inserted, but
            // false is still returned, which ends the run.
            int overflow =  (Integer) idMap.get(SEQ) - maxTotal;
            if(overflow >= 0){
                // Math.max guards against an overflow larger than the batch, which gives an empty
                // sub-list.
                List<Object[]> insertDataSub = insertData.subList(0,Math.max(insertData.size() - overflow,0));
                // 无法继续入库了，停止读取
                if(insertDataSub.size() == 0)
                    return false;
                // The partial batch goes through CBIConstant.DB_ROUTE, as do full batches, while
                // the other statements in this class use DBRoute.of("aidb").
                DB.executeBatch(CBIConstant.DB_ROUTE, insertSql, insertDataSub);
                // 第一次超过就停止读取
                return false;
            }
            // A batch that stays under the cap is inserted in full, and the loop moves on to the
            // next batch.
            DB.executeBatch(CBIConstant.DB_ROUTE, insertSql, insertData);
        }
        return true;
    }

    /**
     * 分批
     * @param originalSet 原始的set
     * @param batchSize 每批次多少条
     * @return 分批后的set列表
     */
    private static List<Set<String>> splitSet(Set<String> originalSet, int batchSize){
        // A null or empty set gives an empty list, so the caller's loop does nothing.
        if(originalSet == null || originalSet.isEmpty()){
            return new ArrayList<>(16);
        }
        // 将 Set 转为 List 以便分割
        List<String> list = new ArrayList<>(originalSet);

        // 计算分批数量
        int totalSize = list.size();
        // Ceiling division: 2500 items with batchSize 1000 give (2500+999)/1000 = 3 batches of
        // 1000, 1000 and 500.
        int numberOfBatches = (totalSize + batchSize - 1) / batchSize; // 计算需要多少批

        // 使用 IntStream 来生成每一批的数据，并将每个子 List 转换为 Set
        return IntStream.range(0, numberOfBatches)
                .mapToObj(i -> list.subList(i * batchSize, Math.min((i + 1) * batchSize, totalSize)))
                .map(LinkedHashSet::new) // 转为 Set
                .collect(Collectors.toList());
    }

    /**
     * 生成插入的sql
     * @param modifyDimensions 数据set
     * @param fId 主表id
     * @param dimensionName 维度名称
     * @param dimensionId 维度id
     * @return 插入的sql参数
     */
    private static List<Object[]> generateInsertSql(Set<String> modifyDimensions, Long fId,String dimensionName,Long dimensionId, Map<String, Object> idMap){
        // Builds one parameter row per value and writes the advanced counters back to idMap, so
        // the next batch or dimension carries on from here. The counters are incremented before
        // use: with seq 0 and entry id E, two values become rows (E+1, seq 1) and (E+2, seq 2).
        List<Object[]> insertSqlList = new ArrayList<>(modifyDimensions.size());
        // Every row in one batch gets the same timestamp.
        Date now = new Date();
        Integer seq = (Integer) idMap.get(SEQ);
        Long entryId = (Long) idMap.get(ENTRY_ID);
        Object[] insertSql;
        for (String dimension : modifyDimensions){
            seq++;
            entryId++;
            insertSql = new Object[]{fId, entryId, seq, dimensionName,dimension, dimensionId, now};
            insertSqlList.add(insertSql);
        }
        // The counters are written back even if the caller later inserts only part of these rows.
        idMap.put(ENTRY_ID, entryId);
        idMap.put(SEQ, seq);
        return insertSqlList;
    }

    /**
     * 裁剪超长的维度值
     *
     * @param dimensionSet 维度值集合
     * @return 裁剪后的集合
     */
    private static Set<String> shortenDimension(Set<String> dimensionSet) {
        // Values shorter than 200 characters pass through unchanged. A value of 200 characters or
        // more is replaced by its first 199 characters. The result is a new HashSet, so two long
        // values that share those 199 characters collapse into one.
        return dimensionSet.stream()
                .map(dimension -> dimension.length() < MAX_DIMENSION_VALUE_LENGTH ? dimension : dimension.substring(0, MAX_DIMENSION_VALUE_LENGTH - 1))
                .collect(Collectors.toSet());
    }

    /**
     * 更新数据配置字段更新时间
     * @param dataConfigId 数据库存储对象id
     */
    private static void updateSynchronizationTime(Long dataConfigId){
        // 更新同步时间
        String updateSql1 = "update t_cbi_agent_dataconfig set fsynchronizationtime = ? where fid = ?";
        // Current server time is stored as the synchronisation time of the given data config row.
        Date currentDate = new Date();
        // 执行更新语句
        DB.update(DBRoute.of("aidb"), updateSql1, new Object[]{currentDate, dataConfigId});
    }

    /**
     * 更新数据配置的维度值推荐
     *
     * @param newValue      维度名称
     * @param dataModelId   数据模型id
     * @param flatDimension 维度扁平结构集合
     * @param idMap 主键和维度id
     * @param dataConfigId 数据库存储对象id
     */
    private static boolean updateDataConfigDimension(String newValue, Long dataModelId, Map<String, Long> flatDimension,Map<String, Object> idMap,Long dataConfigId) {
        // Queries, cleans, trims and caps the values of one dimension, then inserts them. It
        // returns false only when the total cap is or becomes reached, which tells the caller to
        // stop. A failed value query returns true, so that dimension is skipped and the next one
        // is tried; that covers both the privacy-field error and every other exception.
        Set<String> news;
        try {
            news = DataModelService.queryDimensionValues(dataModelId, newValue);
        }catch (Exception e){
            // 包含了隐私字段不做处理
            if(e instanceof KDBizException){
                KDBizException e1 = (KDBizException)e;
                if(CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode().equals(e1.getErrorCode().getCode()))
                    return true;
            }
            return true;
        }
        // 去除空值
        news.removeIf(s -> s == null || s.trim().isEmpty());
        log.info("更新维度：{}，  size: {}",newValue,news.size());

        // 对维度值长度的裁剪
        news = shortenDimension(news);
        // Keeps the first maxSingle values in the set's iteration order and removes the rest. For
        // example, with a cap of 3 and 5 values, the 4th and 5th values visited are removed.
        int maxSingle = Integer.parseInt(ChatBiConfig.getConfigValue(MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT,MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF));
        if(news.size() > maxSingle){
            Iterator<String> it = news.iterator();
            int count = 0;
            while (it.hasNext()) {
                it.next();
                if(count >= maxSingle)
                    it.remove();
                count++;
            }
        }

        // 入库
        if(!news.isEmpty()){
            log.info("{} 新增维度数：{}", newValue, news.size());
            // A dimension name absent from flatDimension gives a null id, and it is written as
            // null on each row.
            Long entryId = flatDimension.get(newValue);
            int maxTotal = Integer.parseInt(ChatBiConfig.getConfigValue(MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT, MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT_DEF));
            // Checked before inserting, so once an earlier dimension has filled the cap, this one
            // writes nothing and returns false.
            if((Integer)idMap.get(SEQ) >= maxTotal){
                log.error("已选维度的维度值总计超过【{}】条数据，超过上限，不支持向量化处理，日期、单据编码等字段不需要做向量化，直接问答即可。", maxTotal);
                return false;
            }
            // A false result means this dimension's rows reached or passed the cap partway
            // through; the rows already inserted stay.
            boolean insertResult = insertIntoDb(dataConfigId,newValue,news,entryId,idMap);
            if(!insertResult){
                log.error("已选维度的维度值总计超过【{}】条数据，超过上限，不支持向量化处理，日期、单据编码等字段不需要做向量化，直接问答即可。", maxTotal);
                return false;
            }
        }
        return true;
    }

    /**
     * 按逗号拆分出维度，忽略空项
     */
    private static Set<String> extractPairs(String input) {
        // Splits on commas and drops empty pieces, while pieces of only spaces are kept.
        // Duplicates merge, so "a,,b,a" gives {a, b}. A blank input gives an immutable empty set.
        if(kd.ai.chatbi.common.utils.StringUtils.isBlank(input))
            return Collections.emptySet();
        return Arrays.stream(input.split(","))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }


    /**
     * 复制智能体基础数据
     */
    public static void copyAgent(Long oldAgentId, Long newAgentId, String newName, String newNumber) {
        // 创建 CloneUtils 实例
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // Copies an agent under a new id, name and number with status "temp", then clones each
        // sub-document and points it at the new agent. Business data is cloned before the analysis
        // configurations because getBizDataPkMap reads the new agent's business data to remap
        // entry ids. Failures inside addClonedObject are only logged there, so only errors from
        // the base copy or the analysis step reach this catch and become a RuntimeException.
        try {
            // 加载智能体主单据
            DynamicObject agentBaseOld = BusinessDataServiceHelper.loadSingle(oldAgentId, "cbi_agent_base");
            // If the source agent is missing, only a warning is logged and nothing is created.
            if (agentBaseOld == null) {
                log.warn("智能体复制_智能体本体未找到，agentId: {}", oldAgentId);
                return;
            }

            // 深度拷贝智能体主单据
            DynamicObject agentBaseNew = (DynamicObject) cloneUtils.clone(agentBaseOld);
            // The clone keeps every other field of the source, so only id, name, number and status
            // tell the new agent apart.
            agentBaseNew.set("id", newAgentId);
            agentBaseNew.set("name", newName);
            agentBaseNew.set("number", newNumber);
            agentBaseNew.set("status", "temp");
            // The new base is saved first so the sub-documents below can reference it through
            // agentbaseid.
            SaveServiceHelper.save(new DynamicObject[]{agentBaseNew});

            // Sub-documents are found by the old agent id; each clone is then relinked to
            // agentBaseNew.
            QFilter qFilter = new QFilter("agentbaseid", "=", oldAgentId);

            // 添加单据基础信息
            addClonedObject(AgentTabEnum.agent_base_info.getBillKey(), qFilter, cloneUtils, agentBaseNew);
            // 添加数据配置
            addClonedObject(AgentTabEnum.agent_data_config.getBillKey(), qFilter, cloneUtils, agentBaseNew);
            // 添加业务数据
            addClonedObject(AgentTabEnum.agent_biz_data.getBillKey(), qFilter, cloneUtils, agentBaseNew);
            // 添加角色权限
            addClonedObject(AgentTabEnum.agent_role_config.getBillKey(), qFilter, cloneUtils, agentBaseNew);
            // 添加高级设置
            addClonedObject(AgentTabEnum.agent_advanceSetting.getBillKey(), qFilter, cloneUtils, agentBaseNew);
            // 添加分析
            addClonedAnalysisDy(cloneUtils, qFilter, agentBaseNew, newAgentId);
        } catch (Exception e) {
            log.error("复制智能体时发生异常，agentId: {}", oldAgentId, e);
            throw new RuntimeException("复制智能体失败", e);
        }
    }

    /**
     * Clones every analysis configuration of the old agent. Each measure and dimension field holds
     * a comma-separated list of name-config entry ids, and these are rewritten to the new business
     * data's ids. Each clone gets a new id and the new agent, and all clones are saved in one
     * call. Analysis records that cannot be loaded are logged and skipped.
     */
    private static void addClonedAnalysisDy(CloneUtils cloneUtils, QFilter qFilter,
                                            DynamicObject agentBaseNew, Long newAgentId) {
        // 加载单据
        DynamicObjectCollection analysisPkIds = QueryServiceHelper.query(AgentTabEnum.agent_analysis.getBillKey(), "id", new QFilter[]{qFilter});
        // Without analysis configurations, getBizDataPkMap is not called and nothing is saved.
        if (CollectionUtils.isEmpty(analysisPkIds)) {
            log.info("智能体复制_分析框架记录不存在,本次不执行分析框架复制，qFilter: {}", qFilter);
            return;
        }
        // Maps old name-config entry pk to new pk as strings, ready for replaceFieldIds.
        Map<String, String> bizDataPkMap = getBizDataPkMap(newAgentId, qFilter);

        List<DynamicObject> analysisNewList = new ArrayList<>(analysisPkIds.size());

        // 遍历多个分析框架
        String billKey = AgentTabEnum.agent_analysis.getBillKey();
        for (DynamicObject analysisPkId : analysisPkIds) {
            // Each record is loaded in full by id because only the id was queried above.
            DynamicObject analysisOld = BusinessDataServiceHelper.loadSingle(analysisPkId.get("id"),
                    billKey);
            if (analysisOld != null) {
                // 深度拷贝智能体分析配置单据
                DynamicObject analysisNew = (DynamicObject) cloneUtils.clone(analysisOld);
                // 获取子单据，将业务化配置单据映射
                DynamicObjectCollection entryentity = analysisNew.getDynamicObjectCollection("entryentity");
                // Ids in measure and dimension without a mapping are kept as they are.
                if (null != entryentity && entryentity.size() > 0) {
                    for (DynamicObject entry : entryentity) {
                        String measure = (String)entry.get("measure");
                        String dimension = (String)entry.get("dimension");
                        entry.set("measure",replaceFieldIds(measure, bizDataPkMap));
                        entry.set("dimension",replaceFieldIds(dimension, bizDataPkMap));
                    }
                }
                // A new primary key is needed because the clone still carries the source record's
                // id.
                analysisNew.set("id", ORM.create().genLongId(billKey));
                analysisNew.set("agentbaseid", agentBaseNew);
                analysisNewList.add(analysisNew);
            } else {
                log.error("智能体复制_分析框架对象未找到，ID: {}", analysisPkId);
            }
        }

        // 保存智能体分析配置
        SaveServiceHelper.save(analysisNewList.toArray(new DynamicObject[analysisNewList.size()]));
    }

    /**
     * 添加克隆对象
     */
    private static void addClonedObject(String billKey, QFilter qFilter, CloneUtils cloneUtils, DynamicObject agentBaseNew) {
        // Clones the single sub-document of the old agent under billKey, gives it a new id and the
        // new agent, and saves it. For advanced settings, a second pass repairs the questionentry
        // tree. Missing documents and exceptions are logged only, so copyAgent carries on with the
        // next document.
        try {
            DynamicObject oldObj = BusinessDataServiceHelper.loadSingle(billKey, new QFilter[]{qFilter});
            if (oldObj != null) {
                DynamicObject newObj = (DynamicObject) cloneUtils.clone(oldObj);

                // The id comes from the ORM for this form, and it is reused below to reload the
                // saved copy.
                long pkId = ORM.create().genLongId(billKey); // 生成新ID
                newObj.set("id", pkId);
                newObj.set("agentbaseid", agentBaseNew);

                // 保存数据
                SaveServiceHelper.save(new DynamicObject[]{newObj});

                // 如果是高级设置，处理树形结构
                if (AgentTabEnum.agent_advanceSetting.getBillKey().equals(billKey)) {
                    // 1. 直接获取原单据的dynamicObjectCollection
                    DynamicObjectCollection oldQuestionentry = oldObj.getDynamicObjectCollection("questionentry");

                    // 2. 重新获取新单据的最新版本
                    DynamicObject freshNewObj = BusinessDataServiceHelper.loadSingle(pkId, billKey);
                    // Reloaded after saving so the entries carry the primary keys assigned by the
                    // save; the cloned pid values still point at the old entries until
                    // handleTreeStructure rewrites them.
                    DynamicObjectCollection newQuestionentry = freshNewObj.getDynamicObjectCollection("questionentry");

                    // 3. 处理树形结构融合
                    handleTreeStructure(oldQuestionentry, newQuestionentry);

                    // 4. 保存更新后的新单据
                    SaveServiceHelper.save(new DynamicObject[]{freshNewObj});
                }
            } else {
                // A missing source document is not an error for the copy as a whole; that
                // sub-document is simply not created.
                log.error("智能体复制_未找到对象，billKey: {}", billKey);
            }
        } catch (Exception e) {
            log.error("智能体复制_加载对象时发生异常，billKey: {}", billKey, e);
        }
    }

    /**
     * Pairs the old and new agents' name-config entries by equal indexfield and indextype, and
     * returns old pk to new pk as strings. For example, old entry 11 and new entry 91, both with
     * indexfield Amount and indextype 1, give "11" to "91". The first matching new entry wins.
     * Both business-data documents are dereferenced without a null check, so they must exist.
     */
    private static Map<String, String> getBizDataPkMap(Long newAgentId, QFilter qFilter) {
        // 复制业务化数据
        Map<String, String> bizDataPkMap = new HashMap<>(16);
        DynamicObject oldObj = BusinessDataServiceHelper.loadSingle(AgentTabEnum.agent_biz_data.getBillKey(), new QFilter[]{qFilter});
        QFilter newFilter = new QFilter("agentbaseid", "=", newAgentId);
        DynamicObject newObj = BusinessDataServiceHelper.loadSingle(AgentTabEnum.agent_biz_data.getBillKey(), new QFilter[]{newFilter});

        DynamicObjectCollection oldConfigEntry = oldObj.getDynamicObjectCollection("nameconfigentry");
        DynamicObjectCollection newConfigEntry = newObj.getDynamicObjectCollection("nameconfigentry");

        //  复制时新、旧值都是根据indexfield来匹配的，可以保证名称都一样
        for (DynamicObject oldEntry : oldConfigEntry) {
            String oldIndexField = oldEntry.getString("indexfield");
            String oldIndextype = oldEntry.getString("indextype");
            // 比如[维度过滤]一个都没选，没必要计算
            if (StringUtils.isBlank(oldIndexField)){
                continue;
            }
            for (DynamicObject newEntry : newConfigEntry) {
                String newIndexField = newEntry.getString("indexfield");
                String newIndextype = newEntry.getString("indextype");
                // 复制时新、旧值都是根据indexfield来匹配的，可以保证名称都一样
                if (oldIndexField.equals(newIndexField) && oldIndextype.equals(newIndextype)) {
                    Long oldId = (Long) oldEntry.getPkValue();
                    Long newId = (Long) newEntry.getPkValue();
                    bizDataPkMap.put(String.valueOf(oldId), String.valueOf(newId));
                    break;
                }
            }
        }
        return bizDataPkMap;
    }

    /**
     * Rewrites each comma-separated id through the map, trimming spaces and keeping unmapped ids.
     * Empty pieces keep their comma, so "11, 12,,13" with {11: 91} becomes "91,12,,13". A null or
     * empty field is returned unchanged. Because split drops trailing empty strings, "11,12,"
     * comes back as "11,12".
     */
    private static String replaceFieldIds(String field, Map<String, String> bizDataPkMap) {
        if (StringUtils.isEmpty(field)) {
            return field;
        }

        String[] parts = field.split(",");
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append(",");
            }

            String part = parts[i].trim();
            if (!part.isEmpty()) {
                // 在map中查找映射值，如果找不到则保持原值
                result.append(bizDataPkMap.getOrDefault(part, part));
            }
        }

        return result.toString();
    }
    /**
     * 查询智能体是否是预制数据
     */
    public static boolean isPresetAgent(long agentId) {
        // True only when fpredata reads exactly "1"; a missing agent row or any other value gives
        // false.
        String sql = "select fpredata from t_cbi_agent_base where fid = ?";

        // 执行单行查询，直接返回boolean类型结果
        return DB.query(DBRoute.of("aidb"), sql,
                new Object[]{agentId},
                rs -> {
                    if (rs.next()) {
                        // 判断fpredata字段是否为"1"
                        return "1".equals(rs.getString("fpredata"));
                    }
                    return false; // 如果没有找到记录，默认返回false
                });
    }

    /**
     * 处理树形结构的映射关系
     * @param oldQuestionentry 原单据的树形结构集合
     * @param newQuestionentry 新单据的树形结构集合
     */
    private static void handleTreeStructure(DynamicObjectCollection oldQuestionentry,
                                            DynamicObjectCollection newQuestionentry) {
        // Fixes the parent links of the copied question tree. Old and new rows are paired by
        // questionphrase plus seq, a pair the clone preserves. Old pk is mapped to the new row,
        // and each new row's pid is rewritten to the new pk of its old parent. If either
        // collection is null, nothing changes.
        if (oldQuestionentry == null || newQuestionentry == null) {
            return;
        }

        // 创建基于questionphrase的映射（用于匹配新旧记录）
        Map<String, DynamicObject> oldRecordMap = createRecordMap(oldQuestionentry);
        Map<String, DynamicObject> newRecordMap = createRecordMap(newQuestionentry);
        // 建立新旧entryId的映射关系
        Map<Long, DynamicObject> idMapping = buildIdMapping(oldRecordMap, newRecordMap);
        // 更新新单据中的pid字段
        updateParentEntryIds(newQuestionentry, oldRecordMap, idMapping);
    }

    /**
     * 创建基于questionphrase的记录映射
     */
    private static Map<String, DynamicObject> createRecordMap(DynamicObjectCollection records) {
        // Key is questionphrase, an underscore and seq, for example "Overview_2"; a null phrase
        // gives "null_2". Rows sharing a key overwrite each other, so the last one wins.
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        for (DynamicObject record : records) {
            // 使用 questionphrase + seq 作为唯一标识
            String key = record.getString("questionphrase") + "_" + record.getInt("seq");
            recordMap.put(key, record);
        }
        return recordMap;
    }

    /**
     * 建立新旧entryId的映射关系
     */
    private static Map<Long, DynamicObject> buildIdMapping(Map<String, DynamicObject> oldRecordMap,
                                                           Map<String, DynamicObject> newRecordMap) {
        // Maps each old row's pk to the new row with the same key; old rows without a counterpart
        // are left out.
        Map<Long, DynamicObject> idMapping = new HashMap<>(16);

        for (Map.Entry<String, DynamicObject> entry : oldRecordMap.entrySet()) {
            String key = entry.getKey();
            DynamicObject oldRecord = entry.getValue();
            DynamicObject newRecord = newRecordMap.get(key);

            if (newRecord != null) {
                Long oldEntryId = (Long) oldRecord.getPkValue();
                idMapping.put(oldEntryId, newRecord);
            }
        }
        return idMapping;
    }

    /**
     * 更新新单据中的pid字段
     */
    private static void updateParentEntryIds(DynamicObjectCollection newQuestionentry,
                                             Map<String, DynamicObject> oldRecordMap,
                                             Map<Long, DynamicObject> idMapping) {
        // A new row with no matching old row keeps its pid as it is. For a matched row, an old
        // parent that maps to a new row gives that row's pk, and a missing or unmapped parent sets
        // pid to null.
        for (DynamicObject newRecord : newQuestionentry) {
            // 根据 questionphrase + seq 找到对应的旧记录
            String key = newRecord.getString("questionphrase") + "_" + newRecord.getInt("seq");
            DynamicObject oldRecord = oldRecordMap.get(key);

            if (oldRecord != null) {
                // 获取旧记录的父节点ID
                Object oldParent = oldRecord.get("pid");
                if(Objects.nonNull(oldParent)){
                    // pid is expected to be a Long; another type would throw ClassCastException
                    // and be caught in addClonedObject.
                    Long oldParentId = (Long) oldRecord.get("pid");
                    // 根据映射关系找到新的父节点
                    DynamicObject newParent = idMapping.get(oldParentId);
                    if (newParent != null) {
                        // Example: the old child's pid is 501, and old entry 501 pairs with new
                        // entry 901, so the new child's pid becomes 901.
                        newRecord.set("pid", newParent.getPkValue());
                    }else{
                        // 如果找不到对应的父节点，说明是根节点
                        newRecord.set("pid", null);
                    }
                }else{
                    // 如果找不到对应的父节点，说明是根节点
                    newRecord.set("pid", null);
                }

            }
        }
    }


}
