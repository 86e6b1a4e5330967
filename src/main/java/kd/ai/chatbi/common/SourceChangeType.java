/*
 * Lists the kinds of field change that SourceChangeItemDTO records, each paired with a description
 * string returned by getDesc.
 */
package kd.ai.chatbi.common;

public enum SourceChangeType {
    /**
     * 新增指标字段
     */
    NEW_ADD_METRIC("新增指标字段"),
    /**
     * 新增维度字段
     */
    NEW_ADD_DIMENSION("新增维度字段"),
    /**
     * 删除指标字段
     */
    DELETE_METRIC("删除指标字段"),
    /**
     * 删除维度字段
     */
    DELETE_DIMENSION("删除维度字段"),
    /**
     * 更新字段编码
     */
    UPDATE_CODE("【字段编码】内容发生变更"),
    /**
     * 更新字段名称
     */
    UPDATE_DISPLAY_NAME("【字段名称】内容发生变更"),
    /**
     * 字段-指标类型，更新字段类型
     */
    METRIC_TYPE_CHANGE("【数据类型】字段-指标类型，发生变更"),
    /**
     * 字段-维度类型，更新字段类型
     */
    DIMENSION_TYPE_CHANGE("【数据类型】字段-维度类型，发生变更"),
    /**
     * 字段，度量转维度
     */
    FIELD_MEASURE_TO_DIMENSION("【维度/度量】字段,度量转维度"),
    /**
     * 字段，维度转度量
     */
    FIELD_DIMENSION_TO_MEASURE("【维度/度量】字段,维度转度量"),
    /**
     * Closes the constant list so the field and constructor below can follow.
     */
    ;


    private final String desc;

    SourceChangeType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Prints the description wrapped as SourceChangeType{desc='...'} rather than the constant
     * name; use name() when the identifier is needed.
     */
    @Override
    public String toString() {
        return "SourceChangeType{" +
                "desc='" + desc + '\'' +
                '}';
    }
}
