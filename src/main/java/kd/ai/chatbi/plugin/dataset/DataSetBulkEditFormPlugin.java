/*
 * Runs a batch-edit dialog for dataset fields. beforeBindData reads the data custom parameter: its
 * type map decides which edit kinds the fields combo offers and records the source data type, and
 * its display map pre-fills the category, data type and parsed display-format fields. Picking an
 * edit kind in fields shows the one matching panel. The donothing operation then packs the chosen
 * edit into a DataSetBatchEditDTO, returns it to the parent and closes the dialog.
 */
package kd.ai.chatbi.plugin.dataset;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataSetBatchEditDTO;
import kd.ai.chatbi.common.enums.NumberUnitEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.util.NumberFormater;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataSetBulkEditFormPlugin extends AbstractFormPlugin {

    /**
     * Used only to turn the loosely typed custom parameters into maps.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String COMBO = "fields";

    private static final String DIMENSION_INDEX_FLEX = "flexpanelap2";
    private static final String DISPLAY_FORMAT_NUM_FLEX = "flexpanelap3";
    private static final String DISPLAY_FORMAT_DATE_FLEX = "flexpanelap5";
    private static final String DATA_TYPE_FLEX = "flexpanelap4";
    private static final String THOUSAND_SEPARATOR = "thousandseparator";
    private static final String TEN_THOUSAND_SEPARATOR = "tenthousandseparator";
    private static final String DISPLAY_FORMAT_ORI = "displayformat";
    private static final String DISPLAY_FORMAT_STR = "displayformatstr";
    private static final String FIELD_TYPE = "fieldtype";
    private static final String INDEX_TYPE = "indextype";
    /**
     * The codes A, B and C are the values of the fields combo; setComboBox, propertyChanged and
     * beforeDoOperation all switch on them.
     */
    private static final String DATA_TYPE = "A";
    private static final String DIMENSIONALITY = "B";
    private static final String DISPLAY_FORMAT = "C";
    private static final String ORIGINAL_DATA_TYPE = "originaldatatype";

    /**
     * Captions for the combo codes, filled once in the static block and read by setComboItems.
     */
    private static final Map<String, LocaleString> ComboItems = new HashMap<>(3);

    static {
        ComboItems.put(DATA_TYPE, new LocaleString("数据类型"));
        ComboItems.put(DIMENSIONALITY, new LocaleString("维度/指标"));
        ComboItems.put(DISPLAY_FORMAT, new LocaleString("显示格式"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object originData = fsp.getCustomParam("data");
        // data must convert to a map holding a type map and a display map. The combo is filled
        // first, so originaldatatype is set before any option can be picked.
        Map<String, Object> data = objectMapper.convertValue(originData, Map.class);

        setComboBox((Map)objectMapper.convertValue(data.get("type"), Map.class));

        // All four panels are hidden right after this, so the pre-filled values stay out of sight
        // until propertyChanged shows the panel for the chosen option.
        setDisplay((Map)objectMapper.convertValue(data.get("display"), Map.class));

        //先全部隐藏
        this.getView().setVisible(
                false,
                DISPLAY_FORMAT_NUM_FLEX,
                DATA_TYPE_FLEX,
                DIMENSION_INDEX_FLEX,
                DISPLAY_FORMAT_DATE_FLEX
        );

    }

    /**
     * Category and data type are always copied. Display-format fields are parsed only for DATE or
     * NUM types, and only when both displayformat and displayformatstr are non-empty, so other
     * fields keep their form defaults.
     */
    private void setDisplay(Map<String, String> display) {

        // 类别、数据类型
        getModel().setValue("dimension", display.get(INDEX_TYPE));
        getModel().setValue("datatype", display.get(FIELD_TYPE));
        // 获取显示格式的原始数据、原始数据类型、string
        String data = display.get(DISPLAY_FORMAT_ORI);
        String type = display.get(FIELD_TYPE);
        String formatStr = display.get(DISPLAY_FORMAT_STR);

        if ("DATE".equals(type)) {
            if (StringUtils.isEmpty(formatStr) || StringUtils.isEmpty(data)) {
                return;
            }
            setDateFormatFields(formatStr);
        } else if ("NUM".equals(type)) {
            if (StringUtils.isEmpty(formatStr) || StringUtils.isEmpty(data)) { return; }
            setNumberFormatFields(formatStr);
        }
    }

    /**
     * Splits a format of the form prefix{pattern}suffix at the first { and the last }: for "Due
     * {yyyy-MM-dd} end" the prefix is "Due ", the pattern is "yyyy-MM-dd" and the suffix is "
     * end". The string must contain { before }, or substring throws.
     */
    private void setDateFormatFields(String formatStr) {
        int endOfPrefix = formatStr.indexOf("{");
        int beginOfSuffix = formatStr.lastIndexOf("}");
        getModel().setValue("timeprefix", formatStr.substring(0, endOfPrefix));
        getModel().setValue("timesuffix", formatStr.substring(beginOfSuffix + 1, formatStr.length()));
        getModel().setValue("dateformat", formatStr.substring(endOfPrefix + 1, beginOfSuffix));

        getView().updateView("timeprefix");
        getView().updateView("timesuffix");
        getView().updateView("dateformat");
    }

    /**
     * Reads only the first rich format segment parsed by NumberFormater, copying its prefix, unit
     * power, suffix, separator and decimal pattern into the form fields.
     */
    private void setNumberFormatFields(String formatStr) {
        NumberFormater numberFormater = new NumberFormater(formatStr);
        NumberFormater.RichFormatString richFormatString = numberFormater.getFirstRichFormatString();
        String prefix = richFormatString.getPrefix();
        getModel().setValue("prefix", prefix);
        int unitPower = richFormatString.getUnitPower();
        getModel().setValue("unit", String.valueOf(unitPower));
        String suffix = richFormatString.getSuffix();

        // The unit's name is removed from the suffix once, at its first occurrence, so the suffix
        // field keeps only the rest; for a unit named K, the suffix "Kpcs" becomes "pcs".
        String unitName = NumberUnitEnum.getNameByDigit(String.valueOf(unitPower));
        if (!StringUtils.isEmpty(suffix) && suffix.contains(unitName)) {
            int index = suffix.indexOf(unitName);
            if (index != -1) {
                suffix = suffix.substring(0, index) + suffix.substring(index + unitName.length());
            }
        }
        getModel().setValue("suffix", suffix);
        String separator = richFormatString.getSeparator();
        // Only these two exact separator patterns tick a box; any other pattern leaves both
        // separator checkboxes unchanged.
        if ("#,##".equals(separator)) {
            getModel().setValue(THOUSAND_SEPARATOR, true);
        } else if ("#,###".equals(separator)) {
            getModel().setValue(TEN_THOUSAND_SEPARATOR, true);
        }
        // Decimal places are counted after the point: "0.000" has length 5 and the point at index
        // 1, giving 5 - 1 - 1 = 3. Exactly "0" means 0 places, and an empty pattern falls back to
        // 2.
        String decimalPure = richFormatString.getDecimalPure();
        if (!StringUtils.isEmpty(decimalPure)) {
            if ("0".equals(decimalPure)) {
                getModel().setValue("digit", 0);
            } else {
                int indexOfPoint = decimalPure.indexOf(".");
                getModel().setValue("digit", decimalPure.length() - 1 - indexOfPoint);
            }
        } else {
            getModel().setValue("digit", 2);
        }

        // 自动填充完成
        getView().updateView("unit");
        getView().updateView("prefix");
        getView().updateView("suffix");
        getView().updateView("digit");
        getView().updateView(THOUSAND_SEPARATOR);
        getView().updateView(TEN_THOUSAND_SEPARATOR);

    }


    /**
     * Uses only the first entry the map's iterator yields, so an empty map throws
     * NoSuchElementException. The key and the value together decide the offered options, and any
     * other key or value leaves the combo items as they were.
     */
    private void setComboBox(Map<String, String> data) {

        // 只取第一个类型的键和值

        Map.Entry<String, String> type = data.entrySet().iterator().next();

        // 原始数据类型，初始化
        getModel().setValue(ORIGINAL_DATA_TYPE, type.getValue());

        // 键为2时：数值/日期 -> 数据类型、维度/指标、显示格式；文本 -> 数据类型、维度/指标
        // 键为4或5时：数值/日期 -> 维度/指标、显示格式；文本 -> 维度/指标
        if (type.getKey().equals("2")) {
            switch (type.getValue()) {
                case "NUM":
                case "DATE":
                    setComboItems(Arrays.asList(DATA_TYPE, DIMENSIONALITY, DISPLAY_FORMAT));
                    break;
                case "TEXT":
                    setComboItems(Arrays.asList(DATA_TYPE, DIMENSIONALITY));
                    break;
                default:
                    break;

            }
        } else if (Arrays.asList("4", "5").contains(type.getKey())) {
            switch (type.getValue()) {
                case "NUM":
                case "DATE":
                    setComboItems(Arrays.asList(DIMENSIONALITY, DISPLAY_FORMAT));
                    break;
                case "TEXT":
                    setComboItems(Collections.singletonList(DIMENSIONALITY));
                    break;
                default:
                    break;

            }
        }
    }


    /**
     * Item order follows the given list; each item shows the caption from ComboItems and carries
     * the code as its value.
     */
    private void setComboItems(List<String> items) {
        List<ComboItem> comboItems = items.stream()
                .map(item -> new ComboItem(ComboItems.get(item), item))
                .collect(Collectors.toList());
        ComboEdit field = this.getControl(COMBO);
        field.setComboItems(comboItems);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.isBlank(name)) return;
        // Only a change of the fields combo matters here, and the new value of the first change
        // row is the chosen code.
        if (COMBO.equals(name)) {
            String newValue = e.getChangeSet()[0].getNewValue().toString();
            switch (newValue) {
                case DIMENSIONALITY:
                    setDimensionIndex();
                    break;
                case DATA_TYPE:
                    setDataType();
                    break;
                case DISPLAY_FORMAT:
                    // Display format opens the number or the date panel according to
                    // originaldatatype. For any other type no panel is shown, and setComboBox
                    // never offers this option for TEXT sources.
                    if ("NUM".equals(getModel().getValue(ORIGINAL_DATA_TYPE))) {
                        setNumDisplayFormat();
                    } else if ("DATE".equals(getModel().getValue(ORIGINAL_DATA_TYPE))) {
                        setDateDisplayFormat();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        // donothing serves as the confirm action. fields must hold a selected code, because its
        // value is read with toString.
        if ("donothing".equals(opKey)) {
            String filed = getModel().getValue(COMBO).toString();
            DataSetBatchEditDTO dto = new DataSetBatchEditDTO();

            // A code with no matching case, or display format on a type other than NUM or DATE,
            // still returns a DTO with no edit content set.
            switch (filed) {
                case DIMENSIONALITY: // 维度/指标
                    String category = getModelString("dimension");
                    // Only the dimension category is checked for emptiness; a null value cancels
                    // the operation and keeps the dialog open with a tip.
                    if (category == null) {
                        args.setCancel(true);
                        getView().showTipNotification("请按要求填写“维度/指标”。");
                        return;
                    }
                    dto.setEditContent(getCategoryEdit());
                    break;
                case DATA_TYPE: // 数据类型
                    dto.setEditContent(getDataType());
                    break;
                case DISPLAY_FORMAT: // 显示格式
                    if ("NUM".equals(getModel().getValue(ORIGINAL_DATA_TYPE))) {
                        DataSetBatchEditDTO.DisplayFormatEdit displayFormatEdit = new DataSetBatchEditDTO.DisplayFormatEdit(getNumDisplayFormat());
                        dto.setEditContent(displayFormatEdit);
                    } else if ("DATE".equals(getModel().getValue(ORIGINAL_DATA_TYPE))) {
                        DataSetBatchEditDTO.DisplayFormatEdit displayFormatEdit = new DataSetBatchEditDTO.DisplayFormatEdit(getDateDisplayFormat());
                        dto.setEditContent(displayFormatEdit);
                    }
                    break;
                default:
                    break;
            }
            this.getView().returnDataToParent(dto);
            this.getView().close();
        }
    }

    /**
     * Copies the three date fields back out; they mirror the split done by setDateFormatFields.
     */
    private DataSetBatchEditDTO.DateFormatContent getDateDisplayFormat() {
        DataSetBatchEditDTO.DateFormatContent dateFormatContent = new DataSetBatchEditDTO.DateFormatContent();
        dateFormatContent.setPattern(getModelString("dateformat"));
        dateFormatContent.setPrefix(getModelString("timeprefix"));
        dateFormatContent.setSuffix(getModelString("timesuffix"));
        return dateFormatContent;
    }

    /**
     * digit must parse as an integer, and both separator checkboxes must hold a Boolean because
     * they are unboxed below.
     */
    private DataSetBatchEditDTO.NumberFormatContent getNumDisplayFormat() {
        // 单位
        DataSetBatchEditDTO.NumberFormatContent formatContent = new DataSetBatchEditDTO.NumberFormatContent();
        formatContent.setUnit(getModelString("unit"));
        formatContent.setPrefix(getModelString("prefix"));
        formatContent.setSuffix(getModelString("suffix"));
        formatContent.setDecimalPlaces(getModelInteger("digit"));
        // 千位分隔符
        Boolean thousandSeparator = (Boolean) getModel().getValue(THOUSAND_SEPARATOR);
        // 万位分隔符
        Boolean tenThousandSeparator = (Boolean)  getModel().getValue(TEN_THOUSAND_SEPARATOR);
        // If both boxes are ticked, the thousand separator wins; if neither is ticked, the
        // separator is NONE.
        if (thousandSeparator) {
            formatContent.setSeparator(DataSetBatchEditDTO.Separator.THOUSAND);
        } else if (tenThousandSeparator) {
            formatContent.setSeparator(DataSetBatchEditDTO.Separator.TEN_THOUSAND);
        } else {
            formatContent.setSeparator(DataSetBatchEditDTO.Separator.NONE);
        }

        return formatContent;
    }

    /**
     * 获取数据类型-编辑递交信息
     * @return 数据类型-编辑递交信息
     */
    private DataSetBatchEditDTO.DataTypeEdit getDataType() {
        // datatype must be non-null; its string is mapped through DataSetBatchEditDTO.DataType.of.
        DataSetBatchEditDTO.DataType datatype = DataSetBatchEditDTO.DataType.of(getModel().getValue("datatype").toString());
        return new DataSetBatchEditDTO.DataTypeEdit(datatype);
    }

    /**
     * 获取类别-编辑递交信息
     * @return 类别-编辑递交信息
     */
    private DataSetBatchEditDTO.CategoryEdit getCategoryEdit() {
        String category = getModelString("dimension");
        // Any category other than exactly DIMENSION, including an empty string, becomes METRIC.
        if ("DIMENSION".equals(category)) {
            return new DataSetBatchEditDTO.CategoryEdit(DataSetBatchEditDTO.DataCategory.DIMENSION);
        }
        return new DataSetBatchEditDTO.CategoryEdit(DataSetBatchEditDTO.DataCategory.METRIC);
    }

    private String getModelString(String key) {
        Object value = getModel().getValue(key);
        return value == null ? null : value.toString();
    }

    private Boolean getModelBoolean(String key) {
        Object value = getModel().getValue(key);
        return value == null ? null : Boolean.parseBoolean(value.toString());
    }

    private Integer getModelInteger(String key) {
        Object value = getModel().getValue(key);
        // Throws NumberFormatException for a non-numeric value; null stays null.
        return value == null ? null : Integer.parseInt(value.toString());
    }

    /**
     * 重置Model数据，用于清除数据
     */
    private void clearModelData() {
        // Sets every property to null except fields and originaldatatype, so the chosen option and
        // the source type survive, then refreshes the whole view.
        DynamicObject oldData = getModel().getDataEntity();
        DynamicObjectType oldDynamicObjectType = oldData.getDynamicObjectType();
        DataEntityPropertyCollection properties = oldDynamicObjectType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (Arrays.asList(COMBO, ORIGINAL_DATA_TYPE).contains(property.getName())) {
                continue;
            }
            oldData.set(property, null);
        }
        this.getView().updateView();
    }

    /**
     * Each of these four helpers shows exactly one option panel and hides the other three, so only
     * one panel is visible after any choice.
     */
    private void setDimensionIndex() {
        this.getView().setVisible(true, DIMENSION_INDEX_FLEX);
        this.getView().setVisible(false, DISPLAY_FORMAT_NUM_FLEX, DISPLAY_FORMAT_DATE_FLEX, DATA_TYPE_FLEX);
    }
    private void setDataType() {
        this.getView().setVisible(true, DATA_TYPE_FLEX);
        this.getView().setVisible(false, DIMENSION_INDEX_FLEX, DISPLAY_FORMAT_NUM_FLEX, DISPLAY_FORMAT_DATE_FLEX);
    }
    private void setNumDisplayFormat() {
        this.getView().setVisible(true, DISPLAY_FORMAT_NUM_FLEX);
        this.getView().setVisible(false, DIMENSION_INDEX_FLEX, DATA_TYPE_FLEX, DISPLAY_FORMAT_DATE_FLEX);
    }
    private void setDateDisplayFormat() {
        this.getView().setVisible(true, DISPLAY_FORMAT_DATE_FLEX);
        this.getView().setVisible(false, DIMENSION_INDEX_FLEX, DATA_TYPE_FLEX, DISPLAY_FORMAT_NUM_FLEX);
    }
}
