/*
 * Dialog plugin for editing a single text value. When its data is created, the text area is filled
 * from the caller's "textValue" custom parameter. After the "save" operation has run, the text
 * area's current value is returned to the parent form.
 */
package kd.ai.chatbi.plugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

//用于展示文本编辑框
public class TextDialogPlugin extends AbstractFormPlugin {
    //文本框key
    private static final String TEXT = "textareafield";

    //创建数据，文本框赋值是否传值
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取传参
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final String textValue = (String) formShowParameter.getCustomParam("textValue");
        this.getModel().setValue(TEXT, textValue);
    }

    //保存时，回传文本框内容。
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        //点击了保存按钮
        if (operateKey.equals("save")) {
            // Only the "save" operation returns data. The value is read after that operation has
            // executed, so it is the text as saved.
            String textValue = (String) this.getModel().getValue(TEXT);
            //回传文本框数据到父级。
            this.getView().returnDataToParent(textValue);
        }
    }
}
