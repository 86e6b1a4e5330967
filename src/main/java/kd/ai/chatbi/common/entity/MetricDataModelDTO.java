/*
 * Plain bean of one data-model metric as stored for the semantic config page. The class-level
 * annotation makes Jackson skip JSON properties this class does not declare, so extra keys in the
 * stored text do not make reading fail.
 */
package kd.ai.chatbi.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A metric of a data model as kept in the semantic config page (written with fastjson, read back with Jackson).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricDataModelDTO {
    /**
     * Boxed, so a missing entryId in the JSON leaves null.
     */
    private Long entryId;
    private String metricCode;
    private String displayName;
    /**
     * Held as text; no set of measure types is enforced here.
     */
    private String measureType;
    private String fieldType;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void setMetricCode(String metricCode) {
        this.metricCode = metricCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMeasureType() {
        return measureType;
    }

    public void setMeasureType(String measureType) {
        this.measureType = measureType;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
