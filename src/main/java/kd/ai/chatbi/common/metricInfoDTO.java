/*
 * Plain holder for one metric's name, code and type, keeping the values before an edit next to the
 * new ones.
 */
package kd.ai.chatbi.common;

/**
 * A metric of a data model with its name and code before and after an edit.
 */
public class metricInfoDTO {
    private String metricName;
    /**
     * The old name and code are set separately; nothing here copies them from the current values,
     * so they stay null unless a caller fills them.
     */
    private String metricNameOld;
    private String metricCode;
    private String metricCodeOld;
    /**
     * Free text; no enum or check limits it.
     */
    private String metricType;

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricNameOld() {
        return metricNameOld;
    }

    public void setMetricNameOld(String metricNameOld) {
        this.metricNameOld = metricNameOld;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void setMetricCode(String metricCode) {
        this.metricCode = metricCode;
    }

    public String getMetricCodeOld() {
        return metricCodeOld;
    }

    public void setMetricCodeOld(String metricCodeOld) {
        this.metricCodeOld = metricCodeOld;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }
}
