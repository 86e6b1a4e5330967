/*
 * Connects a custom icon-selector control with the form that opened it. After binding, the form's
 * custom show parameters are handed to the control as its data. Each event from the control is
 * parsed as JSON with fastjson. A confirm event returns the chosen icon's url, name and color to
 * the parent and closes the form, a close event just closes it, and any other event is ignored.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ChatBiIconPickerPlugin extends AbstractFormPlugin {
    private static final String ICONPICKER = "iconselector";
    private static final String close = "close";
    private static final String confirm = "confirm";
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
        //fastjson
        JSONObject data = JSON.parseObject(e.getEventArgs());
        // Events from other controls are ignored, as are event names other than confirm and close.
        if (StringUtils.equals(ICONPICKER, key)) {
            switch (eventName) {
                case confirm:
                    returnData(data);
                    //数据返回父页面，并关闭
                    this.getView().close();
                    break;
                case close:
                    //关闭
                    this.getView().close();
                    break;
                default:
                    break;
            }
        }
    }

    private void returnData(JSONObject data){
        String imageUrl = data.getString("url");
        String name = data.getString("name");
        String color = data.getString("color");

        // Keys are renamed for the parent, so url arrives as imageUrl; a field missing from the
        // JSON is passed on as null.
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("imageUrl", imageUrl);
        returnData.put("name", name);
        returnData.put("color", color);
        this.getView().returnDataToParent(returnData);
    }

}
