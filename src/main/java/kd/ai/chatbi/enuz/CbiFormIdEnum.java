/*
 * Each constant carries the form id text the platform looks up.
 */
package kd.ai.chatbi.enuz;

/**
 * 本应用的表单标识
 */
public enum CbiFormIdEnum {
    GAI_TOOL("gai_tool");

    private final String id;

    CbiFormIdEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
