/*
 * Wraps each theme status so that an external theme reports exactly the code of the matching theme
 * status.
 */
package kd.ai.chatbi.common.enums;

/**
 * Status of an external theme; the same codes as a theme's (SingleThemeStatusEnum), since the
 * same status field is checked against both.
 */
public enum ExternalThemeStatusEnum {
    UNANNOUNCED(SingleThemeStatusEnum.UNANNOUNCED),
    ANNOUNCED(SingleThemeStatusEnum.ANNOUNCED),
    OFFLINE(SingleThemeStatusEnum.OFFLINE);

    private final SingleThemeStatusEnum status;

    ExternalThemeStatusEnum(SingleThemeStatusEnum status) {
        this.status = status;
    }

    /**
     * Delegates to the wrapped constant, so OFFLINE yields "offLine" with a capital L, not the
     * "offline" of AgentStatusEnum.
     */
    public String getCode() {
        return status.getCode();
    }
}
