/*
 * Bottom-N rule that Jackson builds when ruleType is "KCBottomN", adding a default count, a
 * default ordering and a metric list to the shared fields of Rule.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import java.util.List;

public class KCBottomNRule extends Rule {
    /**
     * Kept as text; nothing in this class parses it as a number.
     */
    private String defaultBottomN;
    private String defaultOrderBy;
    private List<Metric> metrics;

    public String getDefaultBottomN() {
        return defaultBottomN;
    }

    public void setDefaultBottomN(String defaultBottomN) {
        this.defaultBottomN = defaultBottomN;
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
