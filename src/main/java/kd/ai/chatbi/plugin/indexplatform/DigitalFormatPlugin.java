/*
 * Drives a dialog for choosing how numbers are displayed: decimal places, thousands separator,
 * unit and suffix. afterCreateNewData fills the fields from the caller's custom parameters and
 * locks them unless the status parameter is A. propertyChanged keeps the suffix in step with the
 * unit and clamps the decimals. It then rebuilds a preview of the number 1234 in the example field
 * through setFormatTitle. Pressing OK sends the five field values back to the parent form and
 * closes the dialog.
 */
package kd.ai.chatbi.plugin.indexplatform;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.enums.platform.DigitalFormatUnitEnum;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class DigitalFormatPlugin extends AbstractFormPlugin {
	// 表单标识
	public static final String FORM_ID = "gai_cbi_digitalformat";

	// 小数位参数
	private static final String KEY_DECIMAL = "decimal";
	// 千位分隔符参数
	private static final String KEY_PART = "isthoubitapart";
	// 单位参数
	private static final String KEY_UNIT = "unit";
	// 后缀参数
	private static final String KEY_SUFFIX = "suffix";
	// 示例参数
	private static final String KEY_EXAMPLE = "example";
	// 确定按钮
	private static final String BUTTON_OK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BUTTON_OK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// Missing parameters fall back to defaults: 0 decimals, no separator, unit none, empty
		// suffix and preview {1234}. Decimal must arrive as an Integer and the text parameters as
		// strings, or the casts throw.
		int decimal = customParams.containsKey(KEY_DECIMAL) ? (int)customParams.get(KEY_DECIMAL) : 0;
		boolean part = customParams.containsKey(KEY_PART) ? (boolean)customParams.get(KEY_PART) : false;
		String unit = customParams.containsKey(KEY_UNIT) && StringUtils.isNotEmpty((String)customParams.get(KEY_UNIT)) ? (String)customParams.get(KEY_UNIT) : "none";
		String suffix = customParams.containsKey(KEY_SUFFIX) && StringUtils.isNotEmpty((String)customParams.get(KEY_SUFFIX)) ? (String)customParams.get(KEY_SUFFIX) : "";
		String example = customParams.containsKey(KEY_EXAMPLE) && StringUtils.isNotEmpty((String)customParams.get(KEY_EXAMPLE)) ? (String)customParams.get(KEY_EXAMPLE) : "{1234}";
		String status = customParams.containsKey("status") && StringUtils.isNotEmpty((String)customParams.get("status")) ? (String)customParams.get("status") : "";

		this.getModel().setValue(KEY_DECIMAL, decimal);
		this.getModel().setValue(KEY_PART, part);
		this.getModel().setValue(KEY_UNIT, unit);
		this.getModel().setValue(KEY_SUFFIX, suffix);
		this.getModel().setValue(KEY_EXAMPLE, example);

		// Any status other than A, including a missing one, makes every field and the OK button
		// read-only.
		if(!"A".equalsIgnoreCase(status)){
			this.getView().setEnable(false, KEY_DECIMAL);
			this.getView().setEnable(false, KEY_PART);
			this.getView().setEnable(false, KEY_UNIT);
			this.getView().setEnable(false, KEY_SUFFIX);
			this.getView().setEnable(false, KEY_EXAMPLE);
			this.getView().setEnable(false, BUTTON_OK);
		}

		// A percentage unit keeps the suffix field locked even when editable, as setSuffixValue
		// does when percentage is picked later.
		if("percentage".equalsIgnoreCase(unit)){
			this.getView().setEnable(false, KEY_SUFFIX);
		}
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
			case KEY_UNIT:
				String unit = (String)this.getModel().getValue(KEY_UNIT);
				// A null from getEnum leaves the suffix and its enabled state untouched.
				DigitalFormatUnitEnum digitalFormatUnitEnum = DigitalFormatUnitEnum.getEnum(unit);
				this.setSuffixValue(digitalFormatUnitEnum);
				break;
			case KEY_DECIMAL:
				// 修改后的值
				Object newDecimal = e.getChangeSet()[0].getNewValue();
				// 修改前的值
				Object oldDecimal = e.getChangeSet()[0].getOldValue();
				// Nothing happens when the value was cleared or did not change.
				if (newDecimal == null || newDecimal.equals(oldDecimal)) {
					return;
				}
				BigDecimal decimal = (BigDecimal)newDecimal;
				// Clamps the decimal places to the range 0 to 10, so 12 is stored as 10 before the
				// preview reads the model again.
				if (decimal.compareTo(new BigDecimal(0)) < 0) {
					this.getModel().setValue(KEY_DECIMAL, 0);
				} else if (decimal.compareTo(new BigDecimal(10)) > 0) {
					this.getModel().setValue(KEY_DECIMAL, 10);
				}
				this.setFormatTitle();
				break;
			case KEY_PART:
				this.setFormatTitle();
				break;
			case KEY_SUFFIX:
				// 修改后的值
				Object newValue = e.getChangeSet()[0].getNewValue();
				// 修改前的值
				Object oldValue = e.getChangeSet()[0].getOldValue();
				if (newValue == null || newValue.equals(oldValue)) {
					return;
				}
				String suffixText = newValue.toString();
				if(!StringUtils.isNotNull(suffixText)){
					return;
				}
				// A suffix containing a reserved character is cleared and a tip is shown; the
				// preview is rebuilt either way.
				if(this.containsSpecialCharacter(suffixText)){
					this.getModel().setValue(KEY_SUFFIX, "");
					this.getView().showTipNotification(ResManager.loadKDString("请按规则输入后缀","DigitalFormatPlugin_3","di-didc-formplugin"));
				}
				this.setFormatTitle();
				break;
			default:
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		String name = source.getKey();
		if (name.equals(BUTTON_OK)) {
			// Decimal is held in the model as a BigDecimal and returned to the parent as an int;
			// the other values pass through unchanged.
			int decimal = ((BigDecimal)this.getModel().getValue("decimal")).intValue();
			Object part = this.getModel().getValue("isthoubitapart");
			Object unit = this.getModel().getValue("unit");
			Object suffix = this.getModel().getValue("suffix");
			Object example = this.getModel().getValue("example");
			Map<String, Object> customParams = new HashMap<>();
			customParams.put(KEY_DECIMAL, decimal);
			customParams.put(KEY_PART, part);
			customParams.put(KEY_UNIT, unit);
			customParams.put(KEY_SUFFIX, suffix);
			customParams.put(KEY_EXAMPLE, example);
			this.getView().returnDataToParent(customParams);
			this.getView().close();
		}
	}

	/**
	 * Builds a DecimalFormat pattern of grouped digits with exactly decimal fraction digits. For
	 * example, decimal 2 gives #,##0.00, which turns 1234 into 1,234.00, while decimal 0 leaves
	 * out the point.
	 */
	private String formatBigDecimal(String example_value, int decimal){
		StringBuilder pattern = new StringBuilder("#,##0");
		if(decimal > 0){
			pattern.append(".");
			for(int i = 0; i < decimal; i++){
				pattern.append("0");
			}
		}
		NumberFormat format = new DecimalFormat(pattern.toString());

		double amount = Double.parseDouble(example_value);
		return format.format(amount);
	}

	/**
	 * 根据单位设置后缀
	 *
	 * @param digitalFormatUnitEnum
	 */
	private void setSuffixValue(DigitalFormatUnitEnum digitalFormatUnitEnum) {
		// 如果单位存在 根据单位设置默认后缀
		if (digitalFormatUnitEnum != null) {
			// Each known unit puts its default suffix in place. Percentage fixes the suffix at %
			// and locks it, the other units re-enable it, and any remaining unit clears it.
			switch (digitalFormatUnitEnum) {
				case PERCENTAGE:
					this.getModel().setValue(KEY_SUFFIX, "%");
					this.getView().setEnable(false, KEY_SUFFIX);
					break;
				case THOUSANDS:
					this.getModel().setValue(KEY_SUFFIX, ResManager.loadKDString("千","DigitalFormatPlugin_0","di-didc-formplugin"));
					this.getView().setEnable(true, KEY_SUFFIX);
					break;
				case TENTHOUSANDS:
					this.getModel().setValue(KEY_SUFFIX, ResManager.loadKDString("万","DigitalFormatPlugin_1","di-didc-formplugin"));
					this.getView().setEnable(true, KEY_SUFFIX);
					break;
				case MILLIONS:
					this.getModel().setValue(KEY_SUFFIX, ResManager.loadKDString("百万","DigitalFormatPlugin_2","di-didc-formplugin"));
					this.getView().setEnable(true, KEY_SUFFIX);
					break;
				default:
					this.getModel().setValue(KEY_SUFFIX, "");
					this.getView().setEnable(true, KEY_SUFFIX);
					break;
			}
		}
	}

	/**
	 * 设置示例
	 */
	private void setFormatTitle() {
		// 小数位数
		int decimal = ((BigDecimal)this.getModel().getValue(KEY_DECIMAL)).intValue();
		// 千分位
		boolean part = (boolean)this.getModel().getValue(KEY_PART);
		// 后缀
		String suffix =  (String)this.getModel().getValue(KEY_SUFFIX);
		// The preview always shows 1234. With the separator on, it goes through formatBigDecimal;
		// otherwise it is only padded to the decimal places. So decimal 2, no separator and suffix
		// 千 give {1234.00千}.
		BigDecimal value = new BigDecimal(1234);
		String format;
		if (part) {
			// 按千分位格式化BigDecimal
			format = formatBigDecimal(value.toString(), decimal);
		} else {
			format = value.setScale(decimal, RoundingMode.HALF_UP).toString();
		}
		this.getModel().setValue(KEY_EXAMPLE, "{" +format + suffix + "}");
		this.getView().updateView(KEY_EXAMPLE);
	}

	/**
	 * 判断文本中是否存在特殊字符
	 *
	 * @param text
	 * @return
	 */
	private boolean containsSpecialCharacter(String text) {
		// Matches braces, period, comma, # and 0, the characters that the preview text and the
		// number pattern are built from.
		String regex = "[{}.,#0]";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		return matcher.find();
	}
}
