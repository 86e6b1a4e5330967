/*
 * Pairs each semantic-info tab with its container key, caption and form key, in the same layout as
 * the other tab enums.
 */
package kd.ai.chatbi.common.enums;

/**
 * Tab pages of a metric's semantic info. tabKey is the container the
 * page opens in, billKey the form opened there.
 */
public enum DataModelSemanticInfoTabEnum {
    /**
     * Its bill key is null, so getBillKey() returns null for this tab and any caller opening a
     * form from it must handle that case.
     */
    INDICATOR_INFO("tab_indicator_info", "指标信息", null),
    RISK_WARN("tab_risk_warn", "风险预警", "cbi_dm_riskwarn");

    private final String tabKey;
    private final String captionName;
    private final String billKey;

    DataModelSemanticInfoTabEnum(String tabKey, String captionName, String billKey) {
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
