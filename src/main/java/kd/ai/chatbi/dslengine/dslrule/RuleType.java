/*
 * Rule type codes; each name is also a JSON subtype key of Rule.
 */
package kd.ai.chatbi.dslengine.dslrule;

/**
 * 业务规则类型（t_cbi_agent_rule.fruletype）
 */
public enum RuleType {
    NA, NV, KCUserDefinedFilter, KCRanking, KCTopN, KCRankOfEntity, KCBottomN, RelateMetric
}
