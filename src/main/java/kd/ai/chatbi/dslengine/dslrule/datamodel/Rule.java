/*
 * Base of every business rule: Jackson reads the ruleType property, picks the subclass listed for
 * that code and fills it through setters, and the subclass adds its own fields to the shared ones
 * here.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * 业务规则，按 ruleType 还原为具体的规则类型
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "ruleType",
        visible = true, defaultImpl = Rule.class)
@JsonSubTypes({
        // Names must equal the RuleType constants exactly, case included. A missing or unlisted
        // ruleType falls back to plain Rule through defaultImpl, and because unknown keys are
        // ignored, the subtype's extra fields are then dropped without error.
        @JsonSubTypes.Type(value = NARule.class, name = "NA"),
        @JsonSubTypes.Type(value = NVRule.class, name = "NV"),
        @JsonSubTypes.Type(value = KCUserDefinedFilterRule.class, name = "KCUserDefinedFilter"),
        @JsonSubTypes.Type(value = KCRankingRule.class, name = "KCRanking"),
        @JsonSubTypes.Type(value = KCTopNRule.class, name = "KCTopN"),
        @JsonSubTypes.Type(value = KCRankOfEntityRule.class, name = "KCRankOfEntity"),
        @JsonSubTypes.Type(value = KCBottomNRule.class, name = "KCBottomN"),
        @JsonSubTypes.Type(value = RelateMetricRule.class, name = "RelateMetric")})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rule {
    private String id;
    private String name;
    // Also filled from JSON: the type property is an existing one marked visible, so it keeps the
    // code that chose the subclass.
    private String ruleType;
    // Primitive int: 0 when absent.
    private int order;
    private String isEnable;
    private String comment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(String isEnable) {
        this.isEnable = isEnable;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
