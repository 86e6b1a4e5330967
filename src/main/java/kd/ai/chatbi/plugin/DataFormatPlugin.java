/*
 * Lets a user build a display-format string for a numeric or a date field and previews the result
 * on a label. afterBindData reads the field type, the existing format and its rendered text from
 * the show parameters, hides the panel of the other type, and either splits the existing format
 * back into the editable fields or previews the current field values. After each property change
 * the format is rebuilt from the model and the preview is redrawn: numbers use a sample value from
 * getExpNumber, dates use the current time. The "donothing" operation sends the format string and
 * its rendered sample to the parent view and closes.
 */
package kd.ai.chatbi.plugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.enums.NumberUnitEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.util.NumberFormater;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: format data or datetime
 */
public class DataFormatPlugin extends AbstractFormPlugin {
    /**
     * Model field keys: DATA holds the rendered sample and DATA_TYPE holds the field type ("NUM"
     * or "DATE"), which drives every later branch.
     */
    private static final String DATA = "data";
    private static final String DATA_TYPE = "datatype";

    private static final String NUMBERFIELD_PANEL = "numberfieldpanel";

    private static final String DATEFIELD_PANEL = "datefieldpanel";

    // numeric fields
    private static final String RESULT_EXP = "resultexp";
    private static final String UNIT = "unit";
    private static final String PREFIX = "prefix";
    private static final String SUFFIX = "suffix";
    private static final String DECIMAL = "decimal";
    private static final String SEPARATOR_RADIOGROUP = "radiogroupfield";
    private static final String THOUSAND_SEPARATOR = "thousand_separator";
    private static final String TEN_THOUSAND_SEPARATOR = "ten_thousand_separator";

    // date fields
    private static final String DATE_FORMAT = "dateformat";
    private static final String DATE_PREFIX = "date_prefix";
    private static final String DATE_SUFFIX = "date_suffix";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String data = (String) customParams.get("displayformat");
        String type = (String) customParams.get("fieldtype");
        String formatStr = (String) customParams.get("displayformatstr");
        // The type is kept in the model because propertyChanged and afterDoOperation branch on it
        // and do not read the show parameters again.
        this.getModel().setValue(DATA_TYPE, type);
        this.getModel().setValue(DATA, data);
        // A type other than "DATE" or "NUM" leaves both panels visible and sets no preview.
        if ("DATE".equals(type)) {
            this.getView().setVisible(false, NUMBERFIELD_PANEL);
            // Without a stored format or its text, the preview is built from the date fields as
            // bound; otherwise the stored format is split into the fields and the passed text is
            // shown unchanged.
            if (StringUtils.isEmpty(formatStr) || StringUtils.isEmpty(data)) {
                this.updateLableText(this.getAfterFormatDate());
            } else {
                setDateFormatFields(formatStr);
                this.updateLableText(data);
            }

        } else if ("NUM".equals(type)) {
            this.getView().setVisible(false, DATEFIELD_PANEL);
            if (StringUtils.isEmpty(formatStr) || StringUtils.isEmpty(data)) {
                String numberFormatString = this.getNumberFormatString();
                NumberFormater numberFormater = new NumberFormater(numberFormatString);
                // Default preview always uses the sample 123456789, whatever unit is bound.
                this.updateLableText(numberFormater.format(new BigDecimal("123456789")));
            } else {
                setNumberFormatFields(formatStr);
                this.updateLableText(data);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Ticking one separator clears the other, so at most one is set; unticking one leaves the
        // other as it is. Only the first change-set entry is read.
        if (THOUSAND_SEPARATOR.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            Boolean newValue = (Boolean) changeData.getNewValue();
            if (newValue) {
                getModel().setValue(TEN_THOUSAND_SEPARATOR, false);
            }
        } else if (TEN_THOUSAND_SEPARATOR.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            Boolean newValue = (Boolean) changeData.getNewValue();
            if (newValue) {
                getModel().setValue(THOUSAND_SEPARATOR, false);
            }
        }
        // Any type other than "NUM", null included, takes the date branch.
        String type = (String) this.getModel().getValue(DATA_TYPE);
        if ("NUM".equals(type)) {
            String numberFormatString = this.getNumberFormatString();
            NumberFormater numberFormater = new NumberFormater(numberFormatString);
            String expNumber = this.getExpNumber();
            this.updateLableText(numberFormater.format(new BigDecimal(expNumber)));
        } else {
            this.updateLableText(this.getAfterFormatDate());
        }

    }

    /**
     * Builds the sample number for the preview. Only the two percent units get a tailored sample:
     * its decimal digits are cut or padded from the decimal count, and the base changes when a
     * separator is on. Every other unit gets 123456789.
     */
    private String getExpNumber() {
        String unit = (String) this.getModel().getValue(UNIT);
        String expBaseData = "123456789";
        if (NumberUnitEnum.ONE_PERCENT.getDigit().equals(unit)) {
            expBaseData = "3456789";
            Integer decimal = (Integer) this.getModel().getValue(DECIMAL);
            Boolean thousandSeparator = (Boolean) this.getModel().getValue(THOUSAND_SEPARATOR);
            Boolean tenThousandSeparator = (Boolean) this.getModel().getValue(TEN_THOUSAND_SEPARATOR);
            if (thousandSeparator || tenThousandSeparator) {
                expBaseData = "6789";
                // Keeps the first decimal digits, e.g. decimal 2 with a separator gives "67" and
                // then "123.4567". Decimal 0, or a count equal to the base length, keeps the whole
                // base, e.g. "123.456789".
                if (decimal > 0 && decimal < expBaseData.length()) {
                    expBaseData = expBaseData.substring(0, decimal);
                } else if (decimal > expBaseData.length()) {
                    StringBuilder zeroSuffix = new StringBuilder();
                    for (int i = 0; i < decimal; i++) {
                        zeroSuffix.append("0");
                    }
                    expBaseData += zeroSuffix;
                }
                expBaseData = "123.45" + expBaseData;
                return expBaseData;
            } else {
                // Without a separator, decimal 2 cuts "3456789" to "34", giving "0.1234".
                if (decimal > 0 && decimal < expBaseData.length()) {
                    expBaseData = expBaseData.substring(0, decimal);
                } else if (decimal > expBaseData.length()) {
                    StringBuilder zeroSuffix = new StringBuilder();
                    for (int i = 0; i < decimal; i++) {
                        zeroSuffix.append("0");
                    }
                    expBaseData += zeroSuffix;
                }
                expBaseData = "0.12" + expBaseData;
                return expBaseData;
            }
        } else if (NumberUnitEnum.ONE_THOUSAND_PERCENT.getDigit().equals(unit)) {
            // Same steps as the percent branch, with the shorter bases "456789" and "789" and the
            // leading parts "0.123" and "123.456". For example, decimal 2 with a separator gives
            // "123.45678".
            expBaseData = "456789";
            Integer decimal = (Integer) this.getModel().getValue(DECIMAL);
            Boolean thousandSeparator = (Boolean) this.getModel().getValue(THOUSAND_SEPARATOR);
            Boolean tenThousandSeparator = (Boolean) this.getModel().getValue(TEN_THOUSAND_SEPARATOR);
            if (thousandSeparator || tenThousandSeparator) {
                expBaseData = "789";
                if (decimal > 0 && decimal < expBaseData.length()) {
                    expBaseData = expBaseData.substring(0, decimal);
                } else if (decimal > expBaseData.length()) {
                    StringBuilder zeroSuffix = new StringBuilder();
                    for (int i = 0; i < decimal; i++) {
                        zeroSuffix.append("0");
                    }
                    expBaseData += zeroSuffix;
                }
                expBaseData = "123.456" + expBaseData;
                return expBaseData;
            } else {
                if (decimal > 0 && decimal < expBaseData.length()) {
                    expBaseData = expBaseData.substring(0, decimal);
                } else if (decimal > expBaseData.length()) {
                    StringBuilder zeroSuffix = new StringBuilder();
                    for (int i = 0; i < decimal; i++) {
                        zeroSuffix.append("0");
                    }
                    expBaseData += zeroSuffix;
                }
                expBaseData = "0.123" + expBaseData;
                return expBaseData;
            }
        }
        // Reached for any other unit, including null.
        return expBaseData;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The map carries "displayformat" (the format string) and DATA (the sample rendered with
        // that format), built the same way as the live preview.
        if ("donothing".equals(operateKey)) {
            Map<String, String> map = new HashMap<>(2);
            String type = (String) this.getModel().getValue(DATA_TYPE);
            if ("NUM".equals(type)) {
                String numberFormatString = this.getNumberFormatString();
                map.put("displayformat", numberFormatString);
                NumberFormater numberFormater = new NumberFormater(numberFormatString);
                String expNumber = this.getExpNumber();
                map.put(DATA, numberFormater.format(new BigDecimal(expNumber)));
            } else {
                map.put("displayformat", this.getCurrentDateFormatString());
                map.put(DATA, this.getAfterFormatDate());
            }
            // The data is handed to the parent before the view closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

    }

    /**
     * Writes the preview into the label control under RESULT_EXP.
     */
    private void updateLableText(String text) {
        Label label = this.getView().getControl(RESULT_EXP);
        label.setText(text);
    }

    /**
     * Assembles prefix, "{unit}", separator pattern, decimal pattern, unit name and suffix.
     * setNumberFormatFields reads this layout back through NumberFormater.
     */
    private String getNumberFormatString() {
        String unit = (String) this.getModel().getValue(UNIT);
        String unitName = NumberUnitEnum.getNameByDigit(unit);
        String prefix = (String) this.getModel().getValue(PREFIX);
        String suffix = (String) this.getModel().getValue(SUFFIX);
        Integer decimal = (Integer) this.getModel().getValue(DECIMAL);
        Boolean thousandSeparator = (Boolean) this.getModel().getValue(THOUSAND_SEPARATOR);
        Boolean tenThousandSeparator = (Boolean) this.getModel().getValue(TEN_THOUSAND_SEPARATOR);
        String separatorStr = "";
        // Thousand wins if both flags are set; with neither, no grouping pattern is added.
        if (thousandSeparator) {
            separatorStr = "#,##";
        } else if (tenThousandSeparator) {
            separatorStr = "#,###";
        }
        // Decimal 0 gives "0", decimal 2 gives "0.00", and a negative count leaves "0." with no
        // digits.
        StringBuilder decimalFormatStr = new StringBuilder("0.");

        if (decimal == 0) {
            decimalFormatStr = new StringBuilder("0");
        } else if (decimal > 0) {
            for (int i = 0; i < decimal; i++) {
                decimalFormatStr.append("0");
            }
        }
        // Example: prefix "A", unit "3", thousand separator and decimal 2 give "A{3}#,##0.00"
        // followed by the unit name and the suffix.
        return prefix + "{" + unit + "}" + separatorStr + decimalFormatStr + unitName + suffix;
    }

    /**
     * Stored date format is prefix, "{pattern}", suffix, the same layout that setDateFormatFields
     * splits.
     */
    private String getCurrentDateFormatString() {
        String dateFormat = (String) this.getModel().getValue(DATE_FORMAT);
        String prefix = (String) this.getModel().getValue(DATE_PREFIX);
        String suffix = (String) this.getModel().getValue(DATE_SUFFIX);
        return prefix + "{" + dateFormat + "}" + suffix;
    }

    /**
     * Preview formats the current time with the pattern and places a single space on each side of
     * it, so it differs from the stored format string. SimpleDateFormat throws
     * IllegalArgumentException on a pattern it cannot parse.
     */
    private String getAfterFormatDate() {
        String dateFormat = (String) this.getModel().getValue(DATE_FORMAT);
        String prefix = (String) this.getModel().getValue(DATE_PREFIX);
        String suffix = (String) this.getModel().getValue(DATE_SUFFIX);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String formatStr = sdf.format(new Date());
        return prefix + " " + formatStr + " " + suffix;
    }

    /**
     * Splits at the first "{" and the last "}": "Date: {yyyy-MM-dd} end" gives prefix "Date: ",
     * pattern "yyyy-MM-dd" and suffix " end". Without both braces in that order, substring throws.
     */
    private void setDateFormatFields(String formatStr) {
        int endOfPrefix = formatStr.indexOf("{");
        int beginOfSuffix = formatStr.lastIndexOf("}");
        this.getModel().setValue(DATE_PREFIX, formatStr.substring(0, endOfPrefix));
        this.getModel().setValue(DATE_SUFFIX, formatStr.substring(beginOfSuffix + 1, formatStr.length()));
        this.getModel().setValue(DATE_FORMAT, formatStr.substring(endOfPrefix + 1, beginOfSuffix));
        // Setting the model does not repaint the controls, so each field is refreshed explicitly.
        this.getView().updateView(DATE_PREFIX);
        this.getView().updateView(DATE_SUFFIX);
        this.getView().updateView(DATE_FORMAT);
    }

    /**
     * Reverses getNumberFormatString using the first rich segment NumberFormater parses from the
     * string.
     */
    private void setNumberFormatFields(String formatStr) {
        NumberFormater numberFormater = new NumberFormater(formatStr);
        NumberFormater.RichFormatString richFormatString = numberFormater.getFirstRichFormatString();
        // set prefix
        String prefix = richFormatString.getPrefix();
        this.getModel().setValue(PREFIX, prefix);
        // set unit
        int unitPower = richFormatString.getUnitPower();
        this.getModel().setValue(UNIT, String.valueOf(unitPower));

        String suffix = richFormatString.getSuffix();
        String unitName = NumberUnitEnum.getNameByDigit(String.valueOf(unitPower));
        // getNumberFormatString places the unit name right before the suffix, so its first
        // occurrence is removed from the parsed suffix to recover the user's own suffix.
        if (StringUtils.isNotEmpty(suffix) && suffix.contains(unitName)) {
            int index = suffix.indexOf(unitName);
            if (index != -1) {
                suffix = suffix.substring(0, index) + suffix.substring(index + unitName.length());
            }
        }
        this.getModel().setValue(SUFFIX, suffix);
        // 分割符
        String separator = richFormatString.getSeparator();
        // Flags are only ever set to true here; any other separator leaves both flags unchanged.
        if ("#,##".equals(separator)) {
            this.getModel().setValue(THOUSAND_SEPARATOR, true);
        } else if ("#,###".equals(separator)) {
            this.getModel().setValue(TEN_THOUSAND_SEPARATOR, true);
        }
        // set decimal
        String decimalPure = richFormatString.getDecimalPure();
        if (StringUtils.isNotEmpty(decimalPure)) {
            if ("0".equals(decimalPure)) {
                this.getModel().setValue(DECIMAL, 0);
            } else {
                // Counts digits after the point: "0.00" gives 4 - 1 - 1 = 2. With no point,
                // indexOf is -1 and the whole length is counted.
                int indexOfPoint = decimalPure.indexOf(".");
                this.getModel().setValue(DECIMAL, decimalPure.length() - 1 - indexOfPoint);
            }
        } else {
            // An empty decimal part defaults to two places.
            this.getModel().setValue(DECIMAL, 2);
        }
        // Refreshes every field written above. UNIT is written as a string of the parsed unit
        // power.
        this.getView().updateView(UNIT);
        this.getView().updateView(PREFIX);
        this.getView().updateView(SUFFIX);
        this.getView().updateView(DECIMAL);
        this.getView().updateView(THOUSAND_SEPARATOR);
        this.getView().updateView(TEN_THOUSAND_SEPARATOR);

    }

}
