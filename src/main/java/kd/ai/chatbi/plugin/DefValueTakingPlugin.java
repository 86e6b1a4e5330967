/*
 * Lets a user pick how a field's default value is taken and returns the choice to the calling
 * form. afterBindData fills the method combo from the "fieldtype" custom parameter and restores
 * any method and value passed in. propertyChanged shows the fixed-value or date-range input that
 * matches the chosen method. The "donothing" operation packs the method and value into a map for
 * the parent and closes the view. A customized date range travels both ways as "start~end" text,
 * written by formatDate and read back by setRangeDate.
 */
package kd.ai.chatbi.plugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.enums.DefValueMethodEnum;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 取默认值插件
 */
public class DefValueTakingPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Keys of the method combo, the fixed-value input, the date-range control and the confirm
     * button on this form.
     */
    private static final String DEFVAL_TAKINGMETHOD = "defval_takingmethod";
    private static final String FIXED_VALUE = "fixed_value";
    private static final String DATE_RANGE = "date_range";
    private static final String BTN_OK = "btnok";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button gets a click listener; changes to the combo are handled in
        // propertyChanged.
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both inputs start hidden so that only the method combo shows until afterBindData or
        // propertyChanged reveals the one the method needs.
        this.getView().setVisible(false, new String[]{DATE_RANGE, FIXED_VALUE});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fieldType = (String) customParams.get("fieldtype");
        List<ComboItem> comboItems = new ArrayList();
        // Any field type other than TEXT or DATE leaves the combo with no items and the default
        // "none"; a DATE field switches the default to thisYear below.
        String comboDefValue = "none";
        if ("TEXT".equals(fieldType)) {
            comboItems.add(new ComboItem(new LocaleString("无"), "none"));
            comboItems.add(new ComboItem(new LocaleString("取固定值"), "fixedValue"));
        } else if ("DATE".equals(fieldType)) {
            comboItems.add(new ComboItem(new LocaleString("今年"), "thisYear"));
            comboItems.add(new ComboItem(new LocaleString("去年"), "lastYear"));
            comboItems.add(new ComboItem(new LocaleString("本月"), "thisMonth"));
            comboItems.add(new ComboItem(new LocaleString("上月"), "lastMonth"));
            comboItems.add(new ComboItem(new LocaleString("今日"), "today"));
            comboItems.add(new ComboItem(new LocaleString("昨天"), "yesterday"));
            comboItems.add(new ComboItem(new LocaleString("自定义"), "customize"));
            comboDefValue = "thisYear";
        }

        ComboEdit comboEdit = (ComboEdit) this.getControl("defval_takingmethod");
        comboEdit.setComboItems(comboItems);
        this.getModel().setValue("defval_takingmethod", comboDefValue);
        String defValueMethod = (String) customParams.get("defaultvaluemethod");
        String defValue = (String) customParams.get("defaultvalue");
        // A method passed in by the caller overrides the default set above, and a fixed value or a
        // range string passed with it is shown in the matching input.
        if (StringUtils.isNotEmpty(defValueMethod)) {
            this.getModel().setValue("defval_takingmethod", defValueMethod);
            if (DefValueMethodEnum.FIXED_VALUE.getCode().equals(defValueMethod)) {
                this.getView().setVisible(true, new String[]{FIXED_VALUE});
                this.getModel().setValue(FIXED_VALUE, defValue);
                this.getView().updateView(FIXED_VALUE);
            } else if (DefValueMethodEnum.CUSTOMIZE.getCode().equals(defValueMethod) && StringUtils.isNotEmpty(defValue)) {
                this.getView().setVisible(true, new String[]{DATE_RANGE});
                this.setRangeDate(defValue);
            }
        }

        // Refreshes the combo so the items and selected method set above reach the client.
        this.getView().updateView("defval_takingmethod");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Showing one input does not hide the other here; only a method other than fixedValue or
        // customize hides both.
        if ("defval_takingmethod".equals(name)) {
            String value = (String) this.getModel().getValue("defval_takingmethod");
            if ("fixedValue".equals(value)) {
                this.getView().setVisible(true, new String[]{"fixed_value"});
            } else if ("customize".equals(value)) {
                this.getView().setVisible(true, new String[]{"date_range"});
            } else {
                this.getView().setVisible(false, new String[]{"fixed_value", "date_range"});
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The result is built only for the "donothing" operation; other operations pass through.
        if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())) {
            Map<String, Object> data = new HashMap();
            String value = (String) this.getModel().getValue("defval_takingmethod");
            data.put("defValueMethod", value);
            if ("customize".equals(value)) {
                DateRangeEdit dateRangeEdit = (DateRangeEdit)this.getView().getControl("date_range");
                Date startDate = (Date)this.getModel().getValue(dateRangeEdit.getStartDateFieldKey());
                Date endDate = (Date)this.getModel().getValue(dateRangeEdit.getEndDateFieldKey());
                String startDateStr = this.formatDate(startDate);
                String endDateStr = this.formatDate(endDate);
                // Joins both ends as yyyy-MM-dd text around "~", the same shape setRangeDate
                // splits when the dialog is opened again with this value.
                data.put("defValue", startDateStr + "~" + endDateStr);
            } else if ("fixedValue".equals(value)) {
                data.put("defValue", this.getModel().getValue("fixed_value"));
            } else {
                // Preset methods such as thisYear return the display name looked up from
                // DefValueMethodEnum, not a computed date.
                data.put("defValue", DefValueMethodEnum.getNameByCode(value));
            }

            // The data is handed to the parent before the view closes.
            this.getView().returnDataToParent(data);
            this.getView().close();
        }

    }
    /**
     * Formats with the pattern yyyy-MM-dd; any exception raised while formatting becomes a
     * KDBizException with a fixed message.
     */
    private String formatDate(Date date) {
        try {
            String parttern = "yyyy-MM-dd";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(parttern);
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            throw new KDBizException("日期转换异常");
        }
    }

    /**
     * Expects text with at least one "~": the part before the first one goes to the range's start
     * field and the part after it to the end field, both set as strings through the field keys the
     * DateRangeEdit reports.
     */
    private void setRangeDate(String dateStr) {
        String[] split = dateStr.split("~");
        String startDateStr = split[0];
        String endDateStr = split[1];
        DateRangeEdit dateRangeEdit = (DateRangeEdit)this.getView().getControl("date_range");
        String startDateFieldKey = dateRangeEdit.getStartDateFieldKey();
        String endDateFieldKey = dateRangeEdit.getEndDateFieldKey();
        this.getModel().setValue(startDateFieldKey, startDateStr);
        this.getModel().setValue(endDateFieldKey, endDateStr);
        this.getView().updateView("date_range");
    }

}
