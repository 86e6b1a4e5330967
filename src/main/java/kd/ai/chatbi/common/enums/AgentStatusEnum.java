/*
 * Maps the status codes stored on an agent to constants carrying a Chinese display name. getByCode
 * turns a stored code back into a constant by a linear scan of values().
 */
package kd.ai.chatbi.common.enums;

/**
 * Status of an agent (cbi_agent_base.status).
 */
public enum AgentStatusEnum {
    TEMP("temp", "暂存"),
    UNANNOUNCED("unannounced", "未发布"),
    ANNOUNCED("announced", "已发布"),
    OFFLINE("offline", "已下线");

    private final String code;
    private final String name;

    AgentStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The status with the code, or null for an unknown code.
     */
    public static AgentStatusEnum getByCode(String code) {
        for (AgentStatusEnum status : values()) {
            // equals is called on the constant's code, never on the argument, so a null code
            // simply matches nothing and returns null instead of throwing.
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
