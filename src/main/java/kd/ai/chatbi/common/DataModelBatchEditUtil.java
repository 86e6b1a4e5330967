/*
 * Turns a display-format choice into two strings: a format pattern under the key displayformat and
 * a sample number formatted with that pattern under the key data. getFormat routes by FormatType
 * to a number or a rate builder. Each builder joins prefix, bracketed unit, grouping text, decimal
 * zeros, the unit name from NumberUnitEnum and suffix into the pattern. It then picks sample
 * digits by unit, separator and decimal places and runs them through NumberFormater. The number
 * and rate paths repeat the same steps, so changing the behaviour of one means changing both.
 */
package kd.ai.chatbi.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.enums.NumberUnitEnum;
import kd.ai.chatbi.sdk.util.NumberFormater;

public class DataModelBatchEditUtil {

    private DataModelBatchEditUtil(){

    }

    /**
     * A null argument throws NullPointerException; any type other than NUMBER falls to the rate
     * path, where the cast fails unless the object is a RateFormatContent.
     */
    public static Map<String,String> getFormat(DataModelBatchEditDTO.FormatContent formatContent){

        if(formatContent.getFormatType() == DataModelBatchEditDTO.FormatType.NUMBER){
            return getNumberFormat((DataModelBatchEditDTO.NumberFormatContent) formatContent);
        }

        return getRateFormat((DataModelBatchEditDTO.RateFormatContent) formatContent);
    }


    private static Map<String,String> getNumberFormat(DataModelBatchEditDTO.NumberFormatContent numberFormatContent){
        Map<String, String> map = new HashMap<>(16);

        // 根据numberFormatContent，组装出一个正确的字符串format

        String formatString = getNumberFormatString(numberFormatContent);
        map.put("displayformat", formatString);
        // The sample is formatted with the same pattern string that is stored under displayformat,
        // so the data entry previews exactly that pattern.
        NumberFormater numberFormater = new NumberFormater(formatString);

        // 生成一个示例数字

        String expNumber = getExpNumber(numberFormatContent);

        // new BigDecimal accepts the sample because it is only digits with at most one point, e.g.
        // 0.1234.
        map.put("data", numberFormater.format(new BigDecimal(expNumber)));

        return map;

    }


    private static Map<String,String> getRateFormat(DataModelBatchEditDTO.RateFormatContent rateFormatContent){
        Map<String, String> map = new HashMap<>(16);

        // 根据rateFormatContent，组装出一个正确的字符串format

        String formatString = getRateFormatString(rateFormatContent);
        map.put("displayformat", formatString);
        NumberFormater numberFormater = new NumberFormater(formatString);

        // 生成一个示例数字

        String expNumber = getRateExpNumber(rateFormatContent);

        map.put("data", numberFormater.format(new BigDecimal(expNumber)));

        return map;

    }

    private static String getRateFormatString(DataModelBatchEditDTO.RateFormatContent rateFormatContent){

        Integer decimal = rateFormatContent.getDecimalPlaces();
        boolean thousandSeparator = false;
        boolean tenThousandSeparator = false;
        DataModelBatchEditDTO.Separator separator = rateFormatContent.getSeparator();

        // A null separator throws NullPointerException, because a switch on a null enum does.
        switch (separator){
            case THOUSAND: thousandSeparator = true; break;
            case TEN_THOUSAND: tenThousandSeparator = true; break;
            default: break;
        }

        String unit = rateFormatContent.getUnit();
        String unitName = NumberUnitEnum.getNameByDigit(unit);
        String prefix = rateFormatContent.getPrefix();

        String suffix = rateFormatContent.getSuffix();

        String separatorStr = "";

        if(thousandSeparator){
            // THOUSAND gives #,## and TEN_THOUSAND gives #,###; with two decimals the numeric part
            // then reads #,##0.00 or #,###0.00.
            separatorStr = "#,##";
        }else if(tenThousandSeparator){
            separatorStr = "#,###";
        }


        StringBuilder decimalFormatStr = new StringBuilder("0.");

        // A null decimalPlaces throws NullPointerException on unboxing; 0 gives 0, 3 gives 0.000,
        // and a negative count leaves 0. with no digits after the point.
        if(decimal == 0){
            decimalFormatStr = new StringBuilder("0");
        }else if(decimal > 0){
            for(int i = 0; i < decimal; i++){
                decimalFormatStr.append("0");
            }
        }

        // E.g. prefix P, unit u, THOUSAND, two decimals and suffix S give P{u}#,##0.00 followed by
        // the unit name and S; a null unit, prefix, unit name or suffix is joined as the text
        // null.
        return prefix + "{" + unit + "}" + separatorStr + decimalFormatStr + unitName + suffix;
    }

    private static String getNumberFormatString(DataModelBatchEditDTO.NumberFormatContent numberFormatContent){

        Integer decimal = numberFormatContent.getDecimalPlaces();
        boolean thousandSeparator = false;
        boolean tenThousandSeparator = false;
        DataModelBatchEditDTO.Separator separator = numberFormatContent.getSeparator();

        switch (separator){
            case THOUSAND: thousandSeparator = true; break;
            case TEN_THOUSAND: tenThousandSeparator = true; break;
            default: break;
        }

        String unit = numberFormatContent.getUnit();
        String unitName = NumberUnitEnum.getNameByDigit(unit);
        String prefix = numberFormatContent.getPrefix();

        String suffix = numberFormatContent.getSuffix();

        String separatorStr = "";

        if(thousandSeparator){
            separatorStr = "#,##";
        }else if(tenThousandSeparator){
            separatorStr = "#,###";
        }


        StringBuilder decimalFormatStr = new StringBuilder("0.");

        if(decimal == 0){
            decimalFormatStr = new StringBuilder("0");
        }else if(decimal > 0){
            for(int i = 0; i < decimal; i++){
                decimalFormatStr.append("0");
            }
        }

        return prefix + "{" + unit + "}" + separatorStr + decimalFormatStr + unitName + suffix;
    }

    private static String getRateExpNumber(DataModelBatchEditDTO.RateFormatContent rateFormatContent){
        String unit = rateFormatContent.getUnit();
        // Any unit other than the two checked below, null included, keeps this nine-digit sample.
        String expNumber = "123456789";


        // Calling equals on the enum's digit means a null unit is never dereferenced.
        if(NumberUnitEnum.ONE_PERCENT.getDigit().equals(unit)){
            expNumber = "3456789";

            Integer decimal = rateFormatContent.getDecimalPlaces();
            boolean thousandSeparator = false;
            boolean tenThousandSeparator = false;
            DataModelBatchEditDTO.Separator separator = rateFormatContent.getSeparator();

            switch (separator){
                case THOUSAND: thousandSeparator = true; break;
                case TEN_THOUSAND: tenThousandSeparator = true; break;
                default: break;
            }
            if(!thousandSeparator && !tenThousandSeparator){
                // A decimal count from 1 to 6 keeps that many leading digits, e.g. 2 gives 34 and
                // the sample 0.1234; 0 or exactly 7 keeps all seven; above 7 appends that many
                // zeros, e.g. 8 gives 345678900000000.
                if(decimal > 0 && decimal < expNumber.length()){
                    expNumber = expNumber.substring(0, decimal);
                }else if(decimal > expNumber.length()){
                    StringBuilder addFormat = new StringBuilder();

                    for(int i = 0; i < decimal; i++){
                        addFormat.append("0");
                    }
                    expNumber = expNumber + addFormat;
                }
                expNumber = "0.12" + expNumber;
            }else{
                // With grouping the sample gains an integer part: decimal 2 trims 6789 to 67,
                // giving 123.4567.
                expNumber = "6789";
                if(decimal > 0 && decimal < expNumber.length()){
                    expNumber = expNumber.substring(0, decimal);
                }else if(decimal > expNumber.length()){
                    StringBuilder addFormat = new StringBuilder();

                    for(int i = 0; i < decimal; i++){
                        addFormat.append("0");
                    }
                    expNumber = expNumber + addFormat;
                }
                expNumber = "123.45"+ expNumber ;
            }
            return expNumber;
        } else if (NumberUnitEnum.ONE_THOUSAND_PERCENT.getDigit().equals(unit)) {
            expNumber = "456789";

            Integer decimal = rateFormatContent.getDecimalPlaces();
            boolean thousandSeparator = false;
            boolean tenThousandSeparator = false;
            DataModelBatchEditDTO.Separator separator = rateFormatContent.getSeparator();

            switch (separator){
                case THOUSAND: thousandSeparator = true; break;
                case TEN_THOUSAND: tenThousandSeparator = true; break;
                default: break;
            }
            if(!thousandSeparator && !tenThousandSeparator){
                // Same trimming on six digits: decimal 2 gives 45 and the sample 0.12345.
                if(decimal > 0 && decimal < expNumber.length()){
                    expNumber = expNumber.substring(0, decimal);
                }else if(decimal > expNumber.length()){
                    StringBuilder addFormat = new StringBuilder();

                    for(int i = 0; i < decimal; i++){
                        addFormat.append("0");
                    }
                    expNumber = expNumber + addFormat;
                }
                expNumber = "0.123" + expNumber;
            }else{
                // With grouping the tail is 789, so decimal 2 gives 78 and the sample 123.45678.
                expNumber = "789";
                if(decimal > 0 && decimal < expNumber.length()){
                    expNumber = expNumber.substring(0, decimal);
                }else if(decimal > expNumber.length()){
                    StringBuilder addFormat = new StringBuilder();

                    for(int i = 0; i < decimal; i++){
                        addFormat.append("0");
                    }
                    expNumber = expNumber + addFormat;
                }
                expNumber = "123.456"+ expNumber ;
            }
            return expNumber;
        }
        return expNumber;
    }

    /**
     * Runs the same steps as getRateExpNumber with the same base digits and prefixes, so both
     * paths show the same sample for the same settings.
     */
    private static String getExpNumber(DataModelBatchEditDTO.NumberFormatContent numberFormatContent){
        String unit = numberFormatContent.getUnit();
        String expNumber = "123456789";


        if(NumberUnitEnum.ONE_PERCENT.getDigit().equals(unit)){
            expNumber = "3456789";

            Integer decimal = numberFormatContent.getDecimalPlaces();
            boolean thousandSeparator = false;
            boolean tenThousandSeparator = false;
            DataModelBatchEditDTO.Separator separator = numberFormatContent.getSeparator();

            switch (separator){
                case THOUSAND: thousandSeparator = true; break;
                case TEN_THOUSAND: tenThousandSeparator = true; break;
                default: break;
            }
            if(!thousandSeparator && !tenThousandSeparator){
                if(decimal > 0 && decimal < expNumber.length()){
                    expNumber = expNumber.substring(0, decimal);
                }else if(decimal > expNumber.length()){
                    StringBuilder addFormat = new StringBuilder();

                    for(int i = 0; i < decimal; i++){
                        addFormat.append("0");
                    }
                    expNumber = expNumber + addFormat;
                }
                expNumber = "0.12" + expNumber;
            }else{
                expNumber = "6789";
                if(decimal > 0 && decimal < expNumber.length()){
                    expNumber = expNumber.substring(0, decimal);
                }else if(decimal > expNumber.length()){
                    StringBuilder addFormat = new StringBuilder();

                    for(int i = 0; i < decimal; i++){
                        addFormat.append("0");
                    }
                    expNumber = expNumber + addFormat;
                }
                expNumber = "123.45"+ expNumber ;
            }
            return expNumber;
        } else if (NumberUnitEnum.ONE_THOUSAND_PERCENT.getDigit().equals(unit)) {
            expNumber = "456789";

            Integer decimal = numberFormatContent.getDecimalPlaces();
            boolean thousandSeparator = false;
            boolean tenThousandSeparator = false;
            DataModelBatchEditDTO.Separator separator = numberFormatContent.getSeparator();

            switch (separator){
                case THOUSAND: thousandSeparator = true; break;
                case TEN_THOUSAND: tenThousandSeparator = true; break;
                default: break;
            }
            if(!thousandSeparator && !tenThousandSeparator){
                if(decimal > 0 && decimal < expNumber.length()){
                    expNumber = expNumber.substring(0, decimal);
                }else if(decimal > expNumber.length()){
                    StringBuilder addFormat = new StringBuilder();

                    for(int i = 0; i < decimal; i++){
                        addFormat.append("0");
                    }
                    expNumber = expNumber + addFormat;
                }
                expNumber = "0.123" + expNumber;
            }else{
                expNumber = "789";
                if(decimal > 0 && decimal < expNumber.length()){
                    expNumber = expNumber.substring(0, decimal);
                }else if(decimal > expNumber.length()){
                    StringBuilder addFormat = new StringBuilder();

                    for(int i = 0; i < decimal; i++){
                        addFormat.append("0");
                    }
                    expNumber = expNumber + addFormat;
                }
                // With grouping and three decimals the tail 789 is kept whole, since neither
                // branch fires at equal length, giving 123.456789.
                expNumber = "123.456"+ expNumber ;
            }
            return expNumber;
        }
        return expNumber;
    }
}
