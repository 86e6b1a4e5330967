/*
 * One table of a multi-table model, nested in TrdMultiMetric.tables, holding identifying text and
 * one field list that covers both metrics and dimensions. Unknown JSON keys are skipped.
 */
package kd.ai.chatbi.sdk.trdmetric.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 多表模型中的表
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrdMultiTable {
    private String id;
    private String code;
    private String name;
    private String description;
    /**
     * Null when the JSON omits fields; an empty array gives an empty list.
     */
    private List<TrdMultiTableField> fields;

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

    public List<TrdMultiTableField> getFields() {
        return fields;
    }

    public void setFields(List<TrdMultiTableField> fields) {
        this.fields = fields;
    }
}
