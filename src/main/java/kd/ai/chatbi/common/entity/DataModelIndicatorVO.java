/*
 * Plain bean of a data-model metric: its name, key, evaluation method, compare target, reach rule
 * and reach name, all held as strings with no checking. Values set are returned unchanged.
 */
package kd.ai.chatbi.common.entity;

/**
 * A metric of a data model with its evaluation method (see EvaluationMethod) and reach rule (see ReachRule).
 */
public class DataModelIndicatorVO {
    private String indicatorName;
    private String indicatorKey;
    /**
     * A free string rather than an enum, so any value is accepted and callers must compare text.
     */
    private String evaluationMethod;
    /**
     * The all-lowercase field name is mirrored in its accessors, so bean-based mappers see the
     * property as "comparetarget".
     */
    private String comparetarget;
    private String reachRule;
    /**
     * Stored beside reachRule as a separate string; nothing here ties the two together.
     */
    private String reachName;

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatorKey() {
        return indicatorKey;
    }

    public void setIndicatorKey(String indicatorKey) {
        this.indicatorKey = indicatorKey;
    }

    public String getEvaluationMethod() {
        return evaluationMethod;
    }

    public void setEvaluationMethod(String evaluationMethod) {
        this.evaluationMethod = evaluationMethod;
    }

    public String getComparetarget() {
        return comparetarget;
    }

    public void setComparetarget(String comparetarget) {
        this.comparetarget = comparetarget;
    }

    public String getReachRule() {
        return reachRule;
    }

    public void setReachRule(String reachRule) {
        this.reachRule = reachRule;
    }

    public String getReachName() {
        return reachName;
    }

    public void setReachName(String reachName) {
        this.reachName = reachName;
    }
}
