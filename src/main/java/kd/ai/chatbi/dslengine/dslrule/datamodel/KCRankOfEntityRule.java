/*
 * Rank-of-entity rule that Jackson builds when ruleType is "KCRankOfEntity", adding a default
 * range size, a default ordering and metrics of this package's Metric type.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import java.util.List;

public class KCRankOfEntityRule extends Rule {
    /**
     * Primitive int, so a JSON document without it yields 0, the same as an explicit 0.
     */
    private int defaultRangeSize;
    private String defaultOrderBy;
    private List<Metric> metrics;

    public int getDefaultRangeSize() {
        return defaultRangeSize;
    }

    public void setDefaultRangeSize(int defaultRangeSize) {
        this.defaultRangeSize = defaultRangeSize;
    }

    public String getDefaultOrderBy() {
        return defaultOrderBy;
    }

    public void setDefaultOrderBy(String defaultOrderBy) {
        this.defaultOrderBy = defaultOrderBy;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<Metric> metrics) {
        this.metrics = metrics;
    }
}
