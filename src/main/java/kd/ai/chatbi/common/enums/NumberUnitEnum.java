/*
 * Maps the power-of-ten digit of a number format to the unit name shown after the number.
 * getNameByDigit resolves the name from the digit string by a linear scan.
 */
package kd.ai.chatbi.common.enums;

/**
 * Units of a number display format; the digit is the power of ten the number is divided by
 * (as in the "{n}" part of a format string), the name is written after the number.
 */
public enum NumberUnitEnum {
    /**
     * Digit "0" divides by one and adds no name, so getNameByDigit("0") gives "" just like an
     * unknown digit.
     */
    ONE("0", ""),
    HUNDRED("2", "百"),
    THOUSAND("3", "千"),
    TEN_THOUSAND("4", "万"),
    MILLION("6", "百万"),
    TEN_MILLION("7", "千万"),
    HUNDRED_MILLION("8", "亿"),
    /**
     * A negative digit divides by 10^-2, that is multiplies by 100: 0.25 shows as 25 followed by
     * %.
     */
    ONE_PERCENT("-2", "%"),
    ONE_THOUSAND_PERCENT("-3", "‰");

    private final String digit;
    private final String name;

    NumberUnitEnum(String digit, String name) {
        this.digit = digit;
        this.name = name;
    }

    public String getDigit() {
        return digit;
    }

    /**
     * The name of the unit with the digit, or "" for none or an unknown digit.
     */
    public static String getNameByDigit(String digit) {
        for (NumberUnitEnum unit : values()) {
            // Digits are compared as strings, so "02" or " 2" do not match HUNDRED and yield "".
            if (unit.digit.equals(digit)) {
                return unit.name;
            }
        }
        return "";
    }
}
