/*
 * Bean carrying the name of one show-config row of a theme, without logic.
 */
package kd.ai.chatbi.common.entity;

/**
 * A show-config row of a theme.
 */
public class DataShowConfigEntryDTO {
    private String configName;

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }
}
