/*
 * Plain bean describing one column of a query result, the type used in SearchData.fields. It holds
 * the field's code, several names, type, metric flag, display format, aggregation and default
 * value.
 */
package kd.ai.chatbi.common.entity;

/**
 * A field of a data set as a query sees it: code, names, type, whether it is a metric, display
 * format, aggregation and default value. The alias, when set, names the result column.
 */
public class Field {
    /**
     * Kept as a String, unlike the Long ids of the DTOs.
     */
    private String id;
    private String fieldCode;
    private String fieldName;
    private String displayName;
    private String alias;
    private String showName;
    private String fieldType;
    /**
     * A primitive boolean, so a field never marked reads as not a metric; the isMetric getter
     * exposes it as property "metric".
     */
    private boolean metric;
    private String format;
    /**
     * Free text; the class does not check the aggregation name.
     */
    private String aggMethod;
    /**
     * The lowercase "v" is carried into the accessors, so mappers see the property "defaultvalue".
     */
    private String defaultvalue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getAggMethod() {
        return aggMethod;
    }

    public void setAggMethod(String aggMethod) {
        this.aggMethod = aggMethod;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }
}
