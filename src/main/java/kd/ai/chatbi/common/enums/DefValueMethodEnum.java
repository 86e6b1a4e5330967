/*
 * Lists the ways a field's default value can be taken, each with a stored code and a Chinese name.
 * getNameByCode turns a stored code into its display name by a linear scan of values().
 */
package kd.ai.chatbi.common.enums;

/**
 * How a field's default value is taken.
 */
public enum DefValueMethodEnum {
    NONE("none", "无"),
    FIXED_VALUE("fixedValue", "取固定值"),
    THIS_YEAR("thisYear", "今年"),
    LAST_YEAR("lastYear", "去年"),
    THIS_MONTH("thisMonth", "本月"),
    LAST_MONTH("lastMonth", "上月"),
    TODAY("today", "今日"),
    YESTERDAY("yesterday", "昨天"),
    CUSTOMIZE("customize", "自定义");

    private final String code;
    /**
     * Has no getter; the name is reachable only through getNameByCode.
     */
    private final String name;

    DefValueMethodEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * The name of the method with the code, or null for an unknown code.
     */
    public static String getNameByCode(String code) {
        // equals runs on the constant's code, so a null code matches nothing and yields null;
        // codes are case-sensitive, so "thisyear" does not match THIS_YEAR.
        for (DefValueMethodEnum method : values()) {
            if (method.code.equals(code)) {
                return method.name;
            }
        }
        return null;
    }
}
