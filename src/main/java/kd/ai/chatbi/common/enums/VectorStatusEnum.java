/*
 * Maps the int stored for a vector synchronisation to a constant with a Chinese name; getByValue
 * does the reverse lookup by a linear scan.
 */
package kd.ai.chatbi.common.enums;

/**
 * Status of a vector synchronisation (t_gai_cbi_dataset_vector.fstatus, dataset status).
 */
public enum VectorStatusEnum {
    /**
     * The values run 0 to 5 with no gaps, in declaration order.
     */
    IN_PROGRESS(0, "同步中"),
    SUCCESS(1, "同步成功"),
    FAIL(2, "同步失败"),
    ON_PAUSED(3, "已暂停"),
    NOT_SYNCHRONIZED(4, "未同步"),
    ON_CANCELLED(5, "已取消");

    private final int value;
    private final String name;

    VectorStatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * The status with the value, or null for an unknown value.
     */
    public static VectorStatusEnum getByValue(int value) {
        // Compares the ints directly; an unknown value such as 6 returns null, and calling
        // getName() on that result would throw.
        for (VectorStatusEnum status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
