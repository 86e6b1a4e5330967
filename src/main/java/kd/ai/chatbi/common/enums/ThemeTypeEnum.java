/*
 * Names the two theme kinds, each with the code stored and a Chinese label.
 */
package kd.ai.chatbi.common.enums;

/**
 * Kind of a theme: over one data set or over several.
 */
public enum ThemeTypeEnum {
    /**
     * Constant names are used as they stand; code holds the camel-case stored value.
     */
    SINGELDATASET("singleDataSet", "单数据集"),
    MULTIDATASET("multiDataSet", "多数据集");

    private final String code;
    private final String name;

    ThemeTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
