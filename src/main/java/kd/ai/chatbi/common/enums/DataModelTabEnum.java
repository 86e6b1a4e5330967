/*
 * Fixes, for each tab of the data-model workspace, the container key, the caption and the form to
 * open. The form keys are not written here but read from the bill constants of
 * DataSourceNDimensionConfigEnum, so that enum stays the single place that names the forms.
 */
package kd.ai.chatbi.common.enums;

/**
 * Tab pages of the data-model workspace (chatbi_datamodel_detail). tabKey is the container the
 * page opens in, billKey the form opened there.
 */
public enum DataModelTabEnum {
    /**
     * Each getKey() call runs when this enum is initialised, which first initialises
     * DataSourceNDimensionConfigEnum; renaming a bill key there changes the form opened here.
     */
    AGGREGATION_DATE("tab_aggregation_date", "聚合日期", DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey()),
    DIMENSION_CONFIG("tab_dimension_config", "维度配置", DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey()),
    METRIC_SEMANTIC_CONFIG("tab_metric_semantic_config", "指标配置", DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey()),
    METRIC_TREE("tab_metric_tree", "指标树", DataSourceNDimensionConfigEnum.METRIC_TREE_BILL.getKey()),
    DIMENSION_ATTRIBUTION("tab_dimension_attribution", "维度属性", DataSourceNDimensionConfigEnum.DIMENSION_ATTRIBUTION_BILL.getKey());

    private final String tabKey;
    private final String captionName;
    private final String billKey;

    DataModelTabEnum(String tabKey, String captionName, String billKey) {
        this.tabKey = tabKey;
        this.captionName = captionName;
        this.billKey = billKey;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getCaptionName() {
        return captionName;
    }

    public String getBillKey() {
        return billKey;
    }
}
