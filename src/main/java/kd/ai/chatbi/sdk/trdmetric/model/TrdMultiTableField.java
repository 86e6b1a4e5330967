/*
 * One field of a multi-table model table, standing for either a metric or a dimension, so it
 * carries the attributes of the single-table Dimension plus fieldType. Unknown JSON keys are
 * skipped.
 */
package kd.ai.chatbi.sdk.trdmetric.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 多表模型中的字段；type 为 METRIC(S) 或 dimension
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrdMultiTableField {
    private String id;
    private String code;
    private String name;
    /**
     * Separate from type below; both stay raw text, so comparing them against expected codes,
     * letter case included, is left to the caller.
     */
    private String fieldType;
    private String type;
    private String formId;
    private String dateFormat;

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

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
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

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
