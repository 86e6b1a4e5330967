/*
 * Top level of a single-table third-party model: a type string and a list of this package's
 * Metric; TrdMultiMetric is the multi-table shape with the same type key.
 */
package kd.ai.chatbi.sdk.trdmetric.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 第三方单表指标模型
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricModel {
    private String type;
    private List<Metric> metrics;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<Metric> metrics) {
        this.metrics = metrics;
    }
}
