/*
 * Maps the display names of three aggregation rules to their short codes.
 */
package kd.ai.chatbi.common;

/**
 * 指标聚合算法
 */
public enum AggregationMethod {

    /** 求和 */
    NOT_ADD("求和", "sum"),
    /** 最大日期记录*/
    YEAR_ADD("最大日期记录", "maxdate"),
    /** 不支持聚合*/
    MONTH_ADD("不支持聚合", "nosup");

    private final String cnName;
    private final String code;

    AggregationMethod(String cnName, String code) {
        this.cnName = cnName;
        this.code = code;
    }

    /**
     * Scans the constants for an exact name match and returns that code, e.g. the sum name gives
     * "sum"; no match or a null name returns null.
     */
    public static String fromCnName(String cnName) {
        for (AggregationMethod rule : AggregationMethod.values()) {
            if (rule.cnName.equals(cnName)) {
                return rule.code;
            }
        }
        return null;
    }
}
