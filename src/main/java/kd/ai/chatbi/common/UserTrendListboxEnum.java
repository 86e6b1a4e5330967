/*
 * Lists the trend granularities, day, week and month, each pairing a code with a Chinese label;
 * fromCnName maps a label back to its code.
 */
package kd.ai.chatbi.common;

/**
 * 用户趋势统计粒度
 */
public enum UserTrendListboxEnum {
    DAY("DAY", "按天"),
    WEEK("WEEK", "按周"),
    MONTH("MONTH", "按月");

    private final String name;
    private final String code;

    /**
     * The first argument becomes code and the second becomes name, so DAY has code "DAY" and name
     * "按天".
     */
    UserTrendListboxEnum(String queryKey, String name){
        this.name = name;
        this.code = queryKey;
    }

    /**
     * Linear scan by exact label; e.g. "按周" gives "WEEK", while an unknown or null label gives
     * null.
     */
    public static String fromCnName(String cnName){
        for (UserTrendListboxEnum rule : UserTrendListboxEnum.values()){
            if(rule.name.equals(cnName)){
                return rule.code;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
