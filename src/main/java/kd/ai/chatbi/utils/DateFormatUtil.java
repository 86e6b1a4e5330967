/*
 * Infers a date pattern from one sample value. The value is trimmed and, depending on the field
 * type, a millisecond or .0 tail is dropped. The candidate patterns are then tried in order, and
 * the first one that strictly parses the value is returned; unrecognised input gives the text
 * Error. isValidTimeFormat separately checks that a pattern string contains a year letter and is
 * accepted by DateTimeFormatter.
 */
package kd.ai.chatbi.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.List;

/**
 * 日期格式的校验与推断（与 common.DateFormatUtil 合为一体，format 由父类提供）
 */
public class DateFormatUtil extends kd.ai.chatbi.common.DateFormatUtil {

    private static final String ERROR = "Error";

    /** 候选格式，先长后短，按顺序取第一个能严格解析样例值的格式 */
    private static final List<String> PATTERNS = Arrays.asList(
            "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyy年MM月dd日", "yyyyMMdd",
            "yyyy-MM", "yyyy/MM", "yyyy.MM", "yyyy年MM月", "yyyyMM", "yyyy年", "yyyy");

    /**
     * 是否为可用的日期格式串
     */
    public static boolean isValidTimeFormat(String format) {
        // A pattern without y is refused even when DateTimeFormatter would accept it, so HH:mm on
        // its own is not a valid format here.
        if (format == null || format.trim().isEmpty() || format.indexOf('y') < 0) {
            return false;
        }
        try {
            DateTimeFormatter.ofPattern(format);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String checkTimeFormat(String sampleValue) {
        return checkTimeFormat(sampleValue, null);
    }

    /**
     * 由样例值推断日期格式，无法识别时返回 "Error"
     * @param sampleValue 样例值
     * @param fieldType 字段类型（DATE 类型的值可带毫秒，NUM 类型的值可带 .0 小数）
     */
    public static String checkTimeFormat(String sampleValue, String fieldType) {
        if (sampleValue == null || sampleValue.trim().isEmpty()) {
            return ERROR;
        }
        String value = sampleValue.trim();
        // Only DATE values of the full yyyy-MM-dd HH:mm:ss shape lose their fraction. For example,
        // 2024-03-05 10:20:30.123 becomes 2024-03-05 10:20:30 and matches the first pattern.
        if ("DATE".equalsIgnoreCase(fieldType) && value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d+")) {
            value = value.substring(0, value.indexOf('.'));
        } else if ("NUM".equalsIgnoreCase(fieldType) && value.matches("\\d+\\.0+")) {
            value = value.substring(0, value.indexOf('.'));
        }
        for (String pattern : PATTERNS) {
            if (parses(value, pattern)) {
                return pattern;
            }
        }
        return ERROR;
    }

    private static boolean parses(String value, String pattern) {
        // The length must match exactly, which rejects single-digit parts. For example, 2024-3-5
        // has 8 characters: it fails yyyy-MM-dd on length and yyyyMMdd on parsing.
        if (value.length() != pattern.length()) {
            return false;
        }
        // STRICT resolving rejects impossible dates such as 2024-02-30. It needs uuuu because yyyy
        // is year-of-era, which strict mode cannot resolve without an era.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern.replace("yyyy", "uuuu")).withResolverStyle(ResolverStyle.STRICT);
        try {
            TemporalAccessor parsed = formatter.parse(value);
            // Building the matching type checks that the parsed fields form a whole date-time,
            // date or year-month; year-only patterns need no such step.
            if (pattern.contains("HH")) {
                LocalDateTime.from(parsed);
            } else if (pattern.contains("dd")) {
                LocalDate.from(parsed);
            } else if (pattern.contains("MM")) {
                YearMonth.from(parsed);
            }
            return true;
        } catch (java.time.DateTimeException e) {
            return false;
        }
    }
}
