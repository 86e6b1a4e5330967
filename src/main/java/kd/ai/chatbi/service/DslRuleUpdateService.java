/*
 * Keeps an agent's stored business rules in step with changes to the measures of a data model.
 * Each change event is resolved to one or more agents, and every enabled rule of each agent is
 * read from t_cbi_agent_rule and parsed from JSON. A rename event then rewrites matching measure
 * names, while a delete event strips the measure out. Only rules that actually changed are written
 * back as JSON, or removed from the table when a required field list ends up empty. Each rule is
 * handled inside its own try block, so one rule that throws is logged and the rest still run.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.chatbi.common.DataModelChangeEvent;
import kd.ai.chatbi.common.SourceChangeResult;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.dslengine.dslrule.datamodel.KCBottomNRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.KCRankOfEntityRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.KCRankingRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.KCTopNRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.Metric;
import kd.ai.chatbi.dslengine.dslrule.datamodel.NARule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.NVRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.RelateMetricRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.Rule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.UpdatedField;
import kd.ai.chatbi.dslengine.dslrule.datamodel.UserField;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 1.业务规则中，KCTopNRule,KCBottomNRule,KCRankingRule,RelateMetricRule,KCRankOfEntityRule,NVRule,NARule 随指标变更而更新
 * 2.修改指标名称后，与其有关的规则都要更新；删除指标后，从有关规则中移除该指标，规则中字段为空时删除规则
 */
public class DslRuleUpdateService {

    private static final Log log = LogFactory.getLog(DslRuleUpdateService.class);

    /**
     * Whenever this returns, the result is success: null or empty input returns at once, and
     * failures while editing a rule are logged rather than reported. Errors raised while loading
     * agents or rules are not caught here. Rules are reloaded from the database for each agent of
     * each event, so edits saved for an earlier event are seen by later ones. Change types other
     * than DELETE and UPDATENAME load the rules but change nothing.
     */
    public static SourceChangeResult dataModelChangeNotify(List<DataModelChangeEvent> events){
        if(events == null || events.isEmpty()){
            return SourceChangeResult.success();
        }
        for(DataModelChangeEvent event : events){
            List<Long> agentIds = new ArrayList<>(4);
            // Agents are looked up through the data model only when the event carries agent id 0;
            // otherwise the event's agent id is used directly.
            if(event.getAgentId() == 0){
                agentIds.addAll(getAgentIdByModelId(event.getDataModelId()));
            }else{
                agentIds.add(event.getAgentId());
            }
            if(!agentIds.isEmpty()){
                for(long agentId : agentIds){
                    DataModelChangeEvent.ChangeType changeType = event.getChangeType();
                    List<Rule> rules = getBusinessRules(agentId);
                    switch (changeType){
                        case DELETE:
                            deleteMeasureToRule(event,rules);
                            break;
                        case UPDATENAME:
                            updateMeasureToRule(event,rules);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return SourceChangeResult.success();
    }
    /**
     * Finds agents by loading cbi_agent_base records whose datamodel equals the model id; only
     * their primary keys are kept, cast to Long. No match gives an empty list, so the event then
     * touches no rules.
     */
    private static List<Long> getAgentIdByModelId(long dataModelId) {
        String agentFormId = "cbi_agent_base";
        List<Long> agentIds = new ArrayList<>(4);
        DynamicObject[] agents = BusinessDataServiceHelper.load(agentFormId, "fid,fname",
                new QFilter[] { new QFilter("datamodel", "=",  dataModelId )});
        if(agents != null){
            for(DynamicObject agent : agents){
                long agentId = (Long) agent.getPkValue();
                agentIds.add(agentId);
            }
        }
        return agentIds;
    }

    /**
     * The old and new names come from the event's old and new values. Matching is exact,
     * case-sensitive string equality against each entry's name. Every matching entry is renamed,
     * not just the first, and the rule is saved once if at least one entry changed; rules with no
     * match cause no write. Rule types outside the seven checked here, including a bare Rule from
     * a failed parse, are passed over.
     */
    private static void updateMeasureToRule(DataModelChangeEvent event, List<Rule> rules) {
        String measureNewName = event.getNewValue();
        String measureOldName = event.getOldValue();
        if(rules == null || rules.isEmpty()){return;}
        for(Rule rule : rules){
            try {
                if(rule instanceof KCTopNRule){
                    KCTopNRule kcTopNRule = (KCTopNRule) rule;
                    List<Metric> metrics = kcTopNRule.getMetrics();
                    if(metrics == null){continue;}

                    // A lambda cannot assign a local boolean, so an AtomicBoolean records whether
                    // any metric was renamed inside forEach.
                    AtomicBoolean flag = new AtomicBoolean(false);
                    metrics.forEach(metric -> {
                        if(measureOldName.equals(metric.getName())){
                            metric.setName(measureNewName);
                            flag.set(true);
                        }
                    });
                    if(flag.get()){updateRule(rule);}
                }else if(rule instanceof KCBottomNRule){
                    KCBottomNRule kcBottomNRule = (KCBottomNRule) rule;
                    List<Metric> metrics = kcBottomNRule.getMetrics();
                    if(metrics == null){continue;}

                    AtomicBoolean flag = new AtomicBoolean(false);
                    metrics.forEach(metric -> {
                        if(measureOldName.equals(metric.getName())){
                            metric.setName(measureNewName);
                            flag.set(true);
                        }
                    });
                    if(flag.get()){updateRule(rule);}
                }else if(rule instanceof KCRankingRule){
                    KCRankingRule kcRankingRule = (KCRankingRule) rule;
                    List<Metric> metrics = kcRankingRule.getMetrics();
                    if(metrics == null){continue;}

                    AtomicBoolean flag = new AtomicBoolean(false);
                    metrics.forEach(metric -> {
                        if(measureOldName.equals(metric.getName())){
                            metric.setName(measureNewName);
                            flag.set(true);
                        }
                    });
                    if(flag.get()){updateRule(rule);}
                }else if(rule instanceof RelateMetricRule){
                    RelateMetricRule relateMetricRule = (RelateMetricRule) rule;
                    List<UpdatedField> updatedFields = relateMetricRule.getUpdatedFields();
                    List<UserField> userFields = relateMetricRule.getUserFields();
                    AtomicBoolean flag = new AtomicBoolean(false);
                    if(updatedFields != null && !updatedFields.isEmpty()){
                        updatedFields.forEach(userField -> {
                            if(measureOldName.equals(userField.getName())){
                                userField.setName(measureNewName);
                                flag.set(true);
                            }
                        });
                    }
                    if(userFields != null && !userFields.isEmpty()){
                        userFields.forEach(userField -> {
                            if(measureOldName.equals(userField.getName())){
                                userField.setName(measureNewName);
                                flag.set(true);
                            }
                        });
                    }
                    if(flag.get()){updateRule(rule);}
                }else if(rule instanceof KCRankOfEntityRule){
                    KCRankOfEntityRule kcRankOfEntityRule = (KCRankOfEntityRule) rule;
                    List<Metric> metrics = kcRankOfEntityRule.getMetrics();
                    // Unlike the other metric-based branches, an empty list is also skipped here;
                    // the effect is the same as iterating nothing.
                    if(metrics == null || metrics.isEmpty() ){continue;}
                    AtomicBoolean flag = new AtomicBoolean(false);
                    metrics.forEach(metric -> {
                        if(measureOldName.equals(metric.getName())){
                            metric.setName(measureNewName);
                            flag.set(true);
                        }
                    });
                    if(flag.get()){updateRule(rule);}
                }else if(rule instanceof NVRule){
                    NVRule nvRule = (NVRule) rule;
                    AtomicBoolean flag = new AtomicBoolean(false);
                    List<UpdatedField> updatedFields = nvRule.getUpdatedFields();
                    if(updatedFields != null && !updatedFields.isEmpty()){
                        updatedFields.forEach(userField -> {
                            if(measureOldName.equals(userField.getName())){
                                userField.setName(measureNewName);
                                userField.setValue(measureNewName);
                                flag.set(true);
                            }
                        });
                    }

                    List<UserField> userFields = nvRule.getUserFields();
                    if(userFields != null && !userFields.isEmpty()){
                        userFields.forEach(userField -> {
                            if(measureOldName.equals(userField.getName())){
                                userField.setName(measureNewName);
                                userField.setValue(measureNewName);
                                flag.set(true);
                            }
                        });
                    }
                    if(flag.get()){
                        updateRule(rule);
                    }
                }else if(rule instanceof NARule){
                    NARule naRule = (NARule) rule;
                    AtomicBoolean flag = new AtomicBoolean(false);
                    List<UpdatedField> updatedFields = naRule.getUpdatedFields();
                    if(updatedFields != null && !updatedFields.isEmpty()){
                        updatedFields.forEach(userField -> {
                            if(measureOldName.equals(userField.getName())){
                                userField.setName(measureNewName);
                                userField.setValue(measureNewName);
                                flag.set(true);
                            }
                        });
                    }

                    List<UserField> userFields = naRule.getUserFields();
                    if(userFields != null && !userFields.isEmpty()){
                        userFields.forEach(userField -> {
                            if(measureOldName.equals(userField.getName())){
                                userField.setName(measureNewName);
                                userField.setValue(measureNewName);
                                flag.set(true);
                            }
                        });
                    }
                    if(flag.get()){
                        updateRule(rule);
                    }
                }
            } catch (Exception  e){
                log.error("updateMeasureToRule error",e);
            }


        }
    }

    /**
     * The measure to remove is taken from the event's new value. removeIf also drops null entries,
     * so a list that held nulls counts as changed and the rule is rewritten even when the measure
     * itself was absent. Rules built on metric lists are only updated, never deleted, even when
     * their list becomes empty.
     */
    private static void deleteMeasureToRule(DataModelChangeEvent event, List<Rule> rules) {
        String measureName = event.getNewValue();
        if(rules == null || rules.isEmpty()){return;}
        for(Rule rule : rules){
            try {
                if(rule instanceof KCTopNRule){
                    KCTopNRule kcTopNRule = (KCTopNRule) rule;
                    List<Metric> metrics = kcTopNRule.getMetrics();
                    if(metrics == null){continue;}
                    // Example: metrics named Sales, Cost and Sales, with Sales deleted, leave only
                    // Cost; b is true and the rule is saved.
                    boolean b = metrics.removeIf(metric -> metric == null || metric.getName().equals(measureName));
                    if(b){updateRule(rule);}
                }else if(rule instanceof KCBottomNRule){
                    KCBottomNRule kcBottomNRule = (KCBottomNRule) rule;
                    List<Metric> metrics = kcBottomNRule.getMetrics();
                    if(metrics == null){continue;}
                    boolean b = metrics.removeIf(metric -> metric == null || metric.getName().equals(measureName));
                    if(b){updateRule(rule);}
                }else if(rule instanceof KCRankingRule){
                    KCRankingRule kcRankingRule = (KCRankingRule) rule;
                    List<Metric> metrics = kcRankingRule.getMetrics();
                    if(metrics == null){continue;}
                    boolean b = metrics.removeIf(metric -> metric == null || metric.getName().equals(measureName));
                    if(b){updateRule(rule);}
                }else if(rule instanceof KCRankOfEntityRule){
                    KCRankOfEntityRule kcRankOfEntityRule = (KCRankOfEntityRule) rule;
                    List<Metric> metrics = kcRankOfEntityRule.getMetrics();
                    if(metrics == null){continue;}
                    boolean b = metrics.removeIf(metric -> metric == null || metric.getName().equals(measureName));
                    if(b){updateRule(rule);}
                }else if(rule instanceof NVRule){
                    NVRule nvRule = (NVRule) rule;
                    // Both removals always run, so a match in either list marks the rule as
                    // changed.
                    boolean a = nvRule.getUserFields().removeIf(userField -> userField == null || userField.getName().equals(measureName));
                    boolean b = nvRule.getUpdatedFields().removeIf(updatedField -> updatedField == null || updatedField.getName().equals(measureName));
                    if(a || b){
                        // The row is deleted when either list is empty after pruning. Example:
                        // user fields A and B with updated field A, and A deleted, leave B and
                        // nothing, so the rule is removed instead of rewritten.
                        if(nvRule.getUserFields() == null || nvRule.getUserFields().isEmpty() || nvRule.getUpdatedFields() == null || nvRule.getUpdatedFields().isEmpty()){
                            deleteRule(rule);
                        }else {
                            updateRule(rule);
                        }
                    }
                }else if(rule instanceof NARule){
                    NARule naRule = (NARule) rule;
                    boolean a = naRule.getUserFields().removeIf(userField -> userField == null || userField.getName().equals(measureName));
                    boolean b = naRule.getUpdatedFields().removeIf(updatedField -> updatedField == null || updatedField.getName().equals(measureName));
                    if(a || b){
                        if(naRule.getUserFields() == null || naRule.getUserFields().isEmpty() || naRule.getUpdatedFields() == null || naRule.getUpdatedFields().isEmpty()){
                            deleteRule(rule);
                        }else {
                            updateRule(rule);
                        }
                    }
                }else if(rule instanceof RelateMetricRule){
                    RelateMetricRule relateMetricRule = (RelateMetricRule) rule;
                    boolean a = relateMetricRule.getUserFields().removeIf(userField -> userField == null || userField.getName().equals(measureName));
                    boolean b = relateMetricRule.getUpdatedFields().removeIf(metric -> metric == null || metric.getName().equals(measureName));
                    if(a || b){
                        if(relateMetricRule.getUserFields() == null || relateMetricRule.getUserFields().isEmpty() || relateMetricRule.getUpdatedFields() == null || relateMetricRule.getUpdatedFields().isEmpty()){
                            deleteRule(rule);
                        }else {
                            updateRule(rule);
                        }
                    }
                }
            } catch (Exception e){
                log.error("deleteMeasureToRule error",e);
            }

        }
    }

    /**
     * Serializes the whole rule with fastjson and writes the same JSON to both fruledetail and
     * fruledetail_tag. The current request user is stamped as modifier and the current time as
     * modification date. The row is found by the rule id parsed as a long; a non-numeric id throws
     * NumberFormatException before any SQL runs.
     */
    public static void updateRule(Rule rule) {
        long id = Long.parseLong(rule.getId());
        Date now = new Date();
        long userid = RequestContext.get().getCurrUserId();
        String updateSql = "update t_cbi_agent_rule set fruledetail = ? ,fruledetail_tag = ? ,fmodifier = ? ,fmodifydate = ? where fid = ? ";
        String jsonString = JSONObject.toJSONString(rule);
        DB.execute(CBIConstant.DB_ROUTE,updateSql,new Object[]{jsonString,jsonString,userid,now,id});
    }

    /**
     * Removes the row outright rather than disabling it, so the rule is gone from every later
     * lookup.
     */
    public static void deleteRule(Rule rule) {
        long id = Long.parseLong(rule.getId());
        String deleteSql = "delete from t_cbi_agent_rule where fid = ? ";
        DB.execute(CBIConstant.DB_ROUTE,deleteSql,new Object[]{id});
    }

    /**
     * Only the agent's enabled rows, where fenable is '1', are read, in ascending fseq order. The
     * row handler fills the outer list and returns null, because the result of DB.query itself is
     * not used. Id, name and order are taken from the row's columns after parsing, so they
     * override whatever the JSON held.
     */
    private static List<Rule> getBusinessRules(long agentId) {
        String sql = "select fid,frulename,fseq,fagentid,fruletype,fenable,fruledetail from t_cbi_agent_rule where fagentId = ? and fenable = '1' order by fseq asc ";
        List<Rule> rules = new ArrayList<>(8);
        DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{agentId}, (ResultSet resultSet) -> {
            while (resultSet.next()) {
                String json = resultSet.getString("fruledetail");
                Rule rule = parseToRule(json);
                rule.setId(resultSet.getString("fid"));
                rule.setName(resultSet.getString("frulename"));
                rule.setOrder(resultSet.getInt("fseq"));
                rules.add(rule);
            }
            return null;
        });
        return rules;
    }

    /**
     * A new ObjectMapper is created per call. Any parse failure yields a bare Rule. That object
     * matches none of the subclass checks in the update and delete methods, so such a rule is
     * never modified.
     */
    private static Rule parseToRule(String json) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(json, Rule.class);
        } catch (Exception e) {
            return new Rule();
        }
    }
}
