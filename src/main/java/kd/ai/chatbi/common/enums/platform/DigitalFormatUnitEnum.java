/*
 * Maps the unit values of the number-format dialog to constants; getEnum resolves a value
 * regardless of case.
 */
package kd.ai.chatbi.common.enums.platform;

/**
 * Units of the number display-format dialog (combo unit).
 */
public enum DigitalFormatUnitEnum {
    NONE("none"),
    PERCENTAGE("percentage"),
    THOUSANDS("thousands"),
    TENTHOUSANDS("tenthousands"),
    MILLIONS("millions");

    private final String value;

    DigitalFormatUnitEnum(String value) {
        this.value = value;
    }

    /**
     * The unit with the value (case ignored), or null for an unknown value.
     */
    public static DigitalFormatUnitEnum getEnum(String value) {
        for (DigitalFormatUnitEnum unit : values()) {
            // equalsIgnoreCase runs on the constant's value: "Percentage" finds PERCENTAGE, and a
            // null value matches nothing and returns null.
            if (unit.value.equalsIgnoreCase(value)) {
                return unit;
            }
        }
        return null;
    }
}
