/*
 * Jackson bean for one dimension of a third-party metric, nested in Metric.dimensions; unknown
 * JSON keys are skipped so extra remote fields do not break parsing.
 */
package kd.ai.chatbi.sdk.trdmetric.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 第三方指标模型的维度
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Dimension {
    private String id;
    private String code;
    private String name;
    /**
     * Type, form id and date format stay raw text; nothing here checks or parses them, and each is
     * null when the JSON omits it.
     */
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
