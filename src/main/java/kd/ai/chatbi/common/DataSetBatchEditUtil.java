/*
 * Turns a display-format setting into a preview: a format string plus a sample value, returned in
 * a two-entry map under the keys displayformat and data. getFormat dispatches on the content's
 * FormatType. The number path builds the pattern from prefix, unit code, separator, decimal
 * places, unit name and suffix, picks a sample number suited to the unit and renders it through
 * NumberFormater; the date path wraps the pattern in prefix and suffix and formats the current
 * time. The class is stateless and offers only static helpers.
 */
package kd.ai.chatbi.common;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.enums.NumberUnitEnum;
import kd.ai.chatbi.sdk.util.NumberFormater;

public final class DataSetBatchEditUtil {

    private DataSetBatchEditUtil() {

    }

    /**
     * Any type other than NUMBER is treated as date; the cast holds because each shown subclass
     * fixes its own type, and a content whose tag disagrees with its class would throw
     * ClassCastException.
     */
    public static Map<String, String> getFormat(DataSetBatchEditDTO.FormatContent formatContent) {
        if (formatContent.getFormatType() == DataSetBatchEditDTO.FormatType.NUMBER) {
            return getNumberFormat((DataSetBatchEditDTO.NumberFormatContent) formatContent);
        } else {
            return getDateFormat((DataSetBatchEditDTO.DateFormatContent) formatContent);
        }
    }


    private static Map<String, String> getNumberFormat(DataSetBatchEditDTO.NumberFormatContent numberFormat) {
        Map<String, String> formatMap = new HashMap<>(2);

        // 获取显示格式:前缀{单位}#,##0.00单位名称后缀 这种格式
        String currentFormat = getNumberFormatString(numberFormat);
        // 样例数据
        String expData = getExpNumber(numberFormat);

        formatMap.put("displayformat", currentFormat);
        NumberFormater numberFormater = new NumberFormater(currentFormat);
        // The sample string is parsed as a BigDecimal, so its digits reach the formatter exactly.
        formatMap.put("data", numberFormater.format(new BigDecimal(expData)));
        return formatMap;
    }

    private static Map<String, String> getDateFormat(DataSetBatchEditDTO.DateFormatContent dateFormat) {
        Map<String, String> formatMap = new HashMap<>(2);

        // 获取显示格式:前缀{yyyy-MM}后缀
        String currentFormat = getCurrentDateFormatString(dateFormat);

        // 样例数据
        String afterFormatDate = getAfterFormatDate(dateFormat);
        formatMap.put("displayformat", currentFormat);
        formatMap.put("data", afterFormatDate);
        return formatMap;
    }

    /**
     * Picks the sample number. For units equal to the ONE_PERCENT or ONE_THOUSAND_PERCENT codes it
     * builds a small fraction whose digit count follows decimalPlaces; any other unit, including
     * null, gets 123456789.
     */
    private static String getExpNumber(DataSetBatchEditDTO.NumberFormatContent numberFormat) {
        String unit = numberFormat.getUnit();
        String expBaseData = "123456789";
        // Percent with separator NONE and decimalPlaces 2: the tail 3456789 is cut to 34, giving
        // 0.1234.
        if (NumberUnitEnum.ONE_PERCENT.getDigit().equals(unit)) {
            // %
            expBaseData = "3456789";
            Integer decimal = numberFormat.getDecimalPlaces();
            boolean thousand = false;
            boolean tenThousand = false;

            DataSetBatchEditDTO.Separator separator = numberFormat.getSeparator();
            switch (separator) {
                case THOUSAND:
                    thousand = true;
                    break;
                case TEN_THOUSAND:
                    tenThousand = true;
                    break;
                default:
                    break;
            }

            // With a separator the tail shrinks to 6789 and the head becomes 123.45: decimalPlaces
            // 2 gives 123.4567, while 5 appends five zeros, giving 123.45678900000.
            if (thousand || tenThousand) {
                // % && 千分位/万分位
                expBaseData = "6789";
                // A count equal to the tail length, zero or negative falls through both branches
                // and keeps the whole tail; the padding appends decimal zeros, not just the
                // shortfall.
                if (decimal > 0 && decimal < expBaseData.length()) {
                    expBaseData = expBaseData.substring(0, decimal);
                } else if (decimal > expBaseData.length()) {
                    // 补充数据
                    StringBuilder fill = new StringBuilder();
                    for (int i = 0; i < decimal; i++) {
                        fill.append("0");
                    }
                    expBaseData = expBaseData + fill;
                }
                return "123.45" + expBaseData;
            } else {
                // % && 无
                if (decimal > 0 && decimal < expBaseData.length()) {
                    expBaseData = expBaseData.substring(0, decimal);
                } else if (decimal > expBaseData.length()) {
                    // 补充数据
                    StringBuilder fill = new StringBuilder();
                    for (int i = 0; i < decimal; i++) {
                        fill.append("0");
                    }
                    expBaseData = expBaseData + fill;
                }
                return "0.12" + expBaseData;
            }
        } else if (NumberUnitEnum.ONE_THOUSAND_PERCENT.getDigit().equals(unit)) {
            // ‰
            expBaseData = "456789";
            // Per mille mirrors the percent branch with tails 456789 and 789 and heads 0.123 and
            // 123.456; separator NONE with decimalPlaces 3 gives 0.123456.
            Integer decimal = numberFormat.getDecimalPlaces();
            boolean thousand = false;
            boolean tenThousand = false;

            DataSetBatchEditDTO.Separator separator = numberFormat.getSeparator();
            switch (separator) {
                case THOUSAND:
                    thousand = true;
                    break;
                case TEN_THOUSAND:
                    tenThousand = true;
                    break;
                default:
                    break;
            }

            if (thousand || tenThousand) {
                // ‰ && 千分位/万分位
                expBaseData = "789";
                if (decimal > 0 && decimal < expBaseData.length()) {
                    expBaseData = expBaseData.substring(0, decimal);
                } else if (decimal > expBaseData.length()) {
                    // 补充数据
                    StringBuilder fill = new StringBuilder();
                    for (int i = 0; i < decimal; i++) {
                        fill.append("0");
                    }
                    expBaseData = expBaseData + fill;
                }
                return "123.456" + expBaseData;
            } else {
                // ‰ && 无
                if (decimal > 0 && decimal < expBaseData.length()) {
                    expBaseData = expBaseData.substring(0, decimal);
                } else if (decimal > expBaseData.length()) {
                    // 补充数据
                    StringBuilder fill = new StringBuilder();
                    for (int i = 0; i < decimal; i++) {
                        fill.append("0");
                    }
                    expBaseData = expBaseData + fill;
                }
                return "0.123" + expBaseData;
            }

        } else {
            // Separator and decimal places do not change the sample for other units.
            return expBaseData;
        }
    }


    /**
     * Example: prefix P, unit u, THOUSAND and 2 decimals with suffix S give P{u}#,##0.00, then the
     * unit name looked up for u, then S.
     */
    private static String getNumberFormatString(DataSetBatchEditDTO.NumberFormatContent numberFormat) {
        Integer decimal = numberFormat.getDecimalPlaces();
        boolean thousand = false;
        boolean tenThousand = false;
        DataSetBatchEditDTO.Separator separator = numberFormat.getSeparator();
        switch (separator) {
            case THOUSAND:
                thousand = true;
                break;
            case TEN_THOUSAND:
                tenThousand = true;
                break;
            default:
                break;
        }
        String unit = numberFormat.getUnit();

        String unitName = NumberUnitEnum.getNameByDigit(unit);
        String prefix = numberFormat.getPrefix();
        String suffix = numberFormat.getSuffix();

        String thousandFormat = "";
        // THOUSAND adds #,## and TEN_THOUSAND #,###; joined with the leading 0 of the decimal part
        // they read #,##0 and #,###0.
        if (thousand) {
            thousandFormat = "#,##";
        } else if (tenThousand) {
            thousandFormat = "#,###";
        }


        StringBuilder decimalFormat = new StringBuilder("0.");
        // 0 decimals gives a bare 0, n above 0 gives 0. followed by n zeros (3 gives 0.000), and a
        // negative count leaves 0. with no digits.
        if (decimal == 0) {
            decimalFormat = new StringBuilder("0");
        } else if (decimal > 0) {
            for (int i = 0; i < decimal; i++) {
                decimalFormat.append("0");
            }
        }

        return prefix + "{" + unit + "}" + thousandFormat + decimalFormat + unitName + suffix;
    }

    /**
     * No spaces are added here: prefix P, pattern yyyy-MM and suffix S give P{yyyy-MM}S.
     */
    private static String getCurrentDateFormatString(DataSetBatchEditDTO.DateFormatContent dateFormat) {
        String pattern = dateFormat.getPattern();
        String prefix = dateFormat.getPrefix();
        String suffix = dateFormat.getSuffix();
        return prefix + "{" + pattern + "}" + suffix;
    }

    private static String getAfterFormatDate(DataSetBatchEditDTO.DateFormatContent dateFormat) {
        String pattern = dateFormat.getPattern();
        String prefix = dateFormat.getPrefix();
        String suffix = dateFormat.getSuffix();
        // A null or invalid pattern makes SimpleDateFormat throw; a new instance per call means no
        // formatter is shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String formattedDate = simpleDateFormat.format(new Date());
        // Unlike the display format, the sample puts single spaces around the formatted date, so
        // the example above renders as P, the current year and month, and S separated by spaces.
        return prefix + " " + formattedDate + " " + suffix;
    }
}
