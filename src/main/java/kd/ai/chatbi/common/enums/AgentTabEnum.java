/*
 * Fixes, for each agent-workspace tab, the container key, the caption and the form to open in it.
 * Callers reading values() get the constants in declaration order, so moving a constant changes
 * the order in which the tabs are handled.
 */
package kd.ai.chatbi.common.enums;

/**
 * Tab pages of the agent workspace in the order they open. tabKey is the container the
 * page opens in, billKey the form opened there.
 */
public enum AgentTabEnum {
    /**
     * The constant names are lower case and used as they stand; the tab key is the name with a
     * "tab_" prefix, except agent_advanceSetting, whose tab key is tab_agent_advance_setting.
     */
    agent_base_info("tab_agent_base_info", "基础信息", "cbi_agent_baseinfo"),
    agent_biz_data("tab_agent_biz_data", "业务数据", "cbi_agent_bizdata"),
    agent_data_config("tab_agent_data_config", "数据配置", "cbi_agent_dataconfig"),
    agent_role_config("tab_agent_role_config", "角色配置", "cbi_agent_role_config"),
    agent_advanceSetting("tab_agent_advance_setting", "高级设置", "cbi_advanced_settings"),
    agent_analysis("tab_agent_analysis", "分析框架", "cbi_agent_analysis"),
    agent_operations_management("tab_agent_operations_management", "运营管理", "cbi_agent_management");

    private final String tabKey;
    /**
     * Chinese caption shown for the tab.
     */
    private final String captionName;
    private final String billKey;

    /**
     * All three keys are fixed here; nothing checks that the container or form exists.
     */
    AgentTabEnum(String tabKey, String captionName, String billKey) {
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
