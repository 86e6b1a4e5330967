/*
 * Top level of a multi-table third-party model and the tables counterpart of MetricModel; type
 * stays raw text and unknown JSON keys are skipped.
 */
package kd.ai.chatbi.sdk.trdmetric.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 第三方多表指标模型（type = multi）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrdMultiMetric {
    private String type;
    private List<TrdMultiTable> tables;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<TrdMultiTable> getTables() {
        return tables;
    }

    public void setTables(List<TrdMultiTable> tables) {
        this.tables = tables;
    }
}
