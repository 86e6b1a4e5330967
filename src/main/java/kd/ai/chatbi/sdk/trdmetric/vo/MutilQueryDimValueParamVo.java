/*
 * Request bean for the remote dimension value call, naming a table, a dimension field and how many
 * values to return; unknown keys are skipped when it is read back.
 */
package kd.ai.chatbi.sdk.trdmetric.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 远程方法 getDimEnumValueForVector 的参数
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MutilQueryDimValueParamVo {
    private String tableName;
    private String dimensionField;
    /**
     * Boxed, so an unset size stays null rather than 0.
     */
    private Integer size;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDimensionField() {
        return dimensionField;
    }

    public void setDimensionField(String dimensionField) {
        this.dimensionField = dimensionField;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
