/*
 * Text-editing dialog: on a new record it fills textareafield from the textValue custom parameter,
 * and after a save operation it returns the field's current text to the parent form as a plain
 * string.
 */
package kd.ai.chatbi.plugin.externaltheme;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CbiThemeTextDialogPlugin  extends AbstractFormPlugin {

    private static final String TEXT = "textareafield";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 获取文本值
        String textValue = (String) formShowParameter.getCustomParam("textValue");
        getModel().setValue(TEXT, textValue);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey  = evt.getOperateKey();
        // Only the save operation returns data, and the dialog is not closed here.
        if (operateKey.equals("save")) {
            // 获取文本值
            String textValue = (String) getModel().getValue(TEXT);
            getView().returnDataToParent(textValue);
        }

    }
}
