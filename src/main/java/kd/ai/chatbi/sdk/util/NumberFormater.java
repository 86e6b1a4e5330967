/*
 * Parses the pattern once, in the constructor, into a RichFormatString; each format() call then
 * builds a fresh DecimalFormat from the stored parts and wraps the scaled number in prefix and
 * suffix.
 */
package kd.ai.chatbi.sdk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数值显示格式：前缀{单位幂}分隔符小数位单位名称后缀，例如 "¥{4}#,##0.00万元"。
 * 数值先除以 10 的单位幂，再按分隔符与小数位格式化，最后加上前缀和后缀（后缀含单位名称）。
 */
public class NumberFormater {

    /**
     * Groups: prefix up to the first braces, unit inside them, separator, zero-only decimal part,
     * and the rest as suffix. "#,###" is tried before "#,##", and DOTALL lets the text span line
     * breaks.
     */
    private static final Pattern PATTERN = Pattern.compile("^(.*?)\\{([^}]*)\\}(#,###|#,##)?(0(?:\\.0*)?)?(.*)$", Pattern.DOTALL);

    private final RichFormatString first;

    public NumberFormater(String pattern) {
        this.first = parse(pattern == null ? "" : pattern);
    }

    public RichFormatString getFirstRichFormatString() {
        return first;
    }

    public String format(BigDecimal value) {
        if (value == null) {
            return "";
        }
        // With no decimal part, "0" is appended: "#,###" then groups digits in fours and "#,##" in
        // threes, and a bare pattern becomes "0", which rounds to a whole number.
        String numberPattern = first.getSeparator() + (first.getDecimalPure().isEmpty() ? "0" : first.getDecimalPure());
        DecimalFormat decimalFormat = new DecimalFormat(numberPattern.endsWith(".") ? numberPattern.substring(0, numberPattern.length() - 1) : numberPattern);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        // For example, "¥{4}#,##0.00万元" with 123456.789 moves the point to 12.3456789 and rounds
        // HALF_UP to "¥12.35万元". A percent sign in the suffix is only appended and never scales
        // the number.
        return first.getPrefix() + decimalFormat.format(value.movePointLeft(first.getUnitPower())) + first.getSuffix();
    }

    private static RichFormatString parse(String pattern) {
        RichFormatString rich = new RichFormatString();
        Matcher m = PATTERN.matcher(pattern);
        if (!m.matches()) {
            // 没有 {单位} 段时整串原样作为后缀
            rich.suffix = pattern;
            return rich;
        }
        rich.prefix = m.group(1);
        String unit = m.group(2).trim();
        // A non-integer unit such as "{x}" means no scaling, negative powers multiply, and digits
        // beyond int range make the constructor throw NumberFormatException.
        rich.unitPower = unit.matches("-?\\d+") ? Integer.parseInt(unit) : 0;
        rich.separator = m.group(3) == null ? "" : m.group(3);
        rich.decimalPure = m.group(4) == null ? "" : m.group(4);
        rich.suffix = m.group(5);
        return rich;
    }

    /**
     * 格式串的组成部分
     */
    public static class RichFormatString {
        private String prefix = "";
        private int unitPower;
        private String separator = "";
        private String decimalPure = "";
        private String suffix = "";

        public String getPrefix() {
            return prefix;
        }

        public int getUnitPower() {
            return unitPower;
        }

        public String getSeparator() {
            return separator;
        }

        public String getDecimalPure() {
            return decimalPure;
        }

        public String getSuffix() {
            return suffix;
        }
    }
}
