/*
 * Jackson bean for one metric of a third-party single-table model, listed in MetricModel.metrics
 * and carrying its own dimensions. Unknown JSON keys are skipped. It shares its simple name with
 * the rule engine's dslrule Metric, so imports must name this package.
 */
package kd.ai.chatbi.sdk.trdmetric.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 第三方指标模型的指标（单表模型）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metric {
    private String id;
    private String code;
    private String name;
    private String description;
    /**
     * Raw text, not checked against any set of values.
     */
    private String type;
    private String formId;
    /**
     * Null when the JSON has no dimensions key; an empty array gives an empty list.
     */
    private List<Dimension> dimensions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }
}
