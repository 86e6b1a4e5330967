/*
 * Hosts a custom icon-selector control and passes the chosen icon back to the form that opened it.
 * After data binding, the custom parameters the form was opened with are handed to the control as
 * its data. The control's front-end events then drive the result. A confirm event sends the picked
 * icon's url, name and color to the parent form and closes the view, while a close event only
 * closes the view.
 */
package kd.ai.chatbi.plugin.externaltheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CbiExternalThemeIconPickerFormPlugin extends AbstractFormPlugin {

    /**
     * 控件key
     */
    private static final String ICONPICKER = "iconselector";
    private static final String close="close";
    private static final String confirm="confirm";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        CustomControl customcontrol = this.getView().getControl(ICONPICKER);
        customcontrol.setData(customParams);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        // The event arguments are parsed as JSON before the control key is checked, so the confirm
        // branch gets the selected icon as the fields url, name and color.
        JSONObject data = JSON.parseObject(e.getEventArgs());
        if (StringUtils.equals(ICONPICKER, key)){
            switch (eventName){
                case confirm:
                    returnData(data);
                    this.getView().close();
                    break;
                case close:
                    this.getView().close();
                    break;
            }
        }
    }

    /**
     * 回传给父页面数据
     *
     * @param data
     */
    private void returnData(JSONObject data){
        String imageUrl = data.getString("url");
        String name = data.getString("name");
        String color = data.getString("color");
        // The returned keys differ from the incoming ones, since url reaches the parent as
        // imageUrl; any field missing from the event is put as null.
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("imageUrl", imageUrl);
        returnData.put("name", name);
        returnData.put("color", color);
        this.getView().returnDataToParent(returnData);
    }
}
