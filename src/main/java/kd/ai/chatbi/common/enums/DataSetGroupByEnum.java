/*
 * Names the two default aggregations a data-set field can get, each as the lowercase value stored
 * in the groupby combo.
 */
package kd.ai.chatbi.common.enums;

/**
 * Default aggregation of a data-set field (combo groupby): numbers are summed, other fields
 * counted.
 */
public enum DataSetGroupByEnum {
    SUM("sum"),
    COUNT("count");

    private final String value;

    DataSetGroupByEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the stored value ("sum" or "count"), not the constant name.
     */
    public String value() {
        return value;
    }
}
