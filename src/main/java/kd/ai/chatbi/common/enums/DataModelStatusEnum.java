/*
 * Holds the status codes written to a data model; unlike AgentStatusEnum it has no display name
 * and no lookup from a code.
 */
package kd.ai.chatbi.common.enums;

/**
 * Status of a data model (cbi_agent_datamodel.status).
 */
public enum DataModelStatusEnum {
    TEMP("temp"),
    UNANNOUNCED("unannounced"),
    ANNOUNCED("announced"),
    OFFLINE("offline");

    private final String code;

    DataModelStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
