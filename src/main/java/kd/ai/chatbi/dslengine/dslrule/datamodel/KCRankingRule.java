/*
 * Ranking rule built by Jackson when ruleType is "KCRanking"; its fields match KCTopNRule's, but
 * the separate class keeps the two types apart after reading.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import java.util.List;

public class KCRankingRule extends Rule {
    /**
     * Kept as text, not parsed here.
     */
    private String defaultTopN;
    private String defaultOrderBy;
    private List<Metric> metrics;

    public String getDefaultTopN() {
        return defaultTopN;
    }

    public void setDefaultTopN(String defaultTopN) {
        this.defaultTopN = defaultTopN;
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
