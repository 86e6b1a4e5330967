/*
 * Prompt editing dialog. Before binding, it copies the caller's "promptconfig", "billnofield" and
 * "rows" parameters into its own fields. When "btnok" is clicked, it returns the three fields to
 * the parent as a map of strings and closes.
 */
package kd.ai.chatbi.plugin.agent;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 提示词编辑弹窗
 */
public class AgentPromptConfigPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The click listener must be registered here for click() to receive "btnok".
        this.addClickListeners("btnok");
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取上一级表单的 提示词配置字段 的内容
        Object promptParam = this.getView().getFormShowParameter().getCustomParam("promptconfig");
        String promptConfig = promptParam == null ? null : promptParam.toString();
        //获取上一级表单的 单据编号字段 的内容
        Object billNumberParam = this.getView().getFormShowParameter().getCustomParam("billnofield");
        String billNumber = billNumberParam == null ? null : billNumberParam.toString();
        //获取行号，用于标识传出内容的提示词所属的行
        Integer row = (Integer) this.getView().getFormShowParameter().getCustomParam("rows");
        // The fields are set only when the prompt or the bill number was passed; a row number
        // alone is not copied.
        if (promptConfig!=null || billNumber!=null) {
            //给 本表的各个字段 赋上 上一级表单的字段的内容。
            this.getModel().setValue("billnum", billNumber);
            this.getModel().setValue("promptconfig", promptConfig);
            this.getModel().setValue("numrows", row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            //利用map存取3个字段
            Map<String, String> res = new HashMap<String, String>(16);
            // Each value is converted with toString, so all three fields must hold a value when OK
            // is pressed.
            res.put("promptconfig", this.getModel().getValue("promptconfig").toString());
            // The "billnum" field is returned under the key "billnumber", which differs from the
            // incoming parameter name "billnofield".
            res.put("billnumber", this.getModel().getValue("billnum").toString());
            res.put("numrows", this.getModel().getValue("numrows").toString());
            this.getView().returnDataToParent(res);
            this.getView().close();
        }
    }
}
