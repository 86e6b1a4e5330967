/*
 * Backs a dialog for editing a calculated-measure formula. afterBindData hands the incoming
 * "calculateMeasure" map to a custom control. The control posts "update" events, and their formula
 * and display text are spaced out and written into the expression and expressionshow fields.
 * beforeDoOperation checks both fields before any operation and, on save, returns them to the
 * parent form. The two model fields are the only state shared between the event handler and the
 * operation check.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.ExpressionValidator;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 计算指标插件
 */
public class CbiCalculateMeasurePlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 1.获取自定义参数
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Unchecked cast: the parent must pass a map under "calculateMeasure", and whatever it
        // holds goes to the control as it is.
        Map<String, Object> calculateMeasure = (Map<String, Object>) customParams.get("calculateMeasure");

        // 2.给自定义控件赋值
        CustomControl customcontrol = ((CustomControl) getView().getControl("customcontrolap"));
        customcontrol.setData(calculateMeasure);
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        // eventArgs is parsed as a JSON object, and the handler reads only "formula" (the id form)
        // and "formulaText" (the readable form).
        JSONObject data = JSON.parseObject(e.getEventArgs());
        if(StringUtils.equals("customcontrolap", key) && eventName.equals("update")){
            String formula = data.getString("formula");
            String formulaText = data.getString("formulaText");
            // Both strings must be non-blank, otherwise the fields keep their earlier values.
            if(!StringUtils.isBlank(formula) && !StringUtils.isBlank(formulaText)){
                // Each operator or parenthesis gets a space on both sides, then runs of whitespace
                // collapse to one space, so "a+(b*c)" becomes "a + ( b * c ) " with the trailing
                // space kept.
                formula = formula.replaceAll("([-+*/()])", " $1 ").replaceAll("\\s+", " ");
                formulaText = formulaText.replaceAll("([-+*/()])", " $1 ").replaceAll("\\s+", " ");
                this.getModel().setValue("expressionshow", formulaText);
                this.getModel().setValue("expression", formula);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String expression = (String) this.getModel().getValue("expression");
        String expressionShow = (String) this.getModel().getValue("expressionshow");
        // This runs for every operation on the form, so any operation with an empty expression or
        // display text is cancelled.
        if(!StringUtils.isBlank(expression) && !StringUtils.isBlank(expressionShow)){
            if(!checkExpression(expressionShow, expression)){
                getView().showTipNotification("计算指标表达式不合法。");
                args.setCancel(true);
                return;
            }
            // 保存
            String optKey = (String) args.getVarMap().get("source.operateKey");
            // Only the save operation sends the pair back; other operations that pass validation
            // go on without returning data.
            if ("save".equals(optKey)) {
                Map<String, String> map = new HashMap<>(2);
                map.put("expressionshow", this.getModel().getValue("expressionshow").toString());
                map.put("expression", this.getModel().getValue("expression").toString());
                this.getView().returnDataToParent(map);
            }
        }else{
            getView().showTipNotification("计算指标表达式不能为空。");
            args.setCancel(true);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 计算指标合法性校验
     * @param expressionShow 公式文本化
     * @param expression 公式id化
     * @return 校验结果
     */
    private boolean checkExpression(String expressionShow, String expression){
        // Checking here keeps the method correct for callers that have not already tested for
        // blanks.
        if(StringUtils.isBlank(expressionShow) || StringUtils.isBlank(expression)){
            return false;
        }
        // Both the id form and the text form must pass the validator for the measure to be
        // accepted.
        return ExpressionValidator.isValidExpression(expression) && ExpressionValidator.isValidExpression(expressionShow);
    }
}
