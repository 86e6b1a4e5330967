/*
 * Holds the status codes stored on a theme; ExternalThemeStatusEnum reuses these codes.
 */
package kd.ai.chatbi.common.enums;

/**
 * Status of a theme (gai_cbi_theme_singledata.status).
 */
public enum SingleThemeStatusEnum {
    UNANNOUNCED("unannounced"),
    ANNOUNCED("announced"),
    /**
     * "offLine" has a capital L, unlike the "offline" of the agent and data-model statuses.
     */
    OFFLINE("offLine");

    private final String code;

    SingleThemeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
