/*
 * Helpers that push style changes to a form control by updating its metadata. One sets a
 * foreground colour as a hex value under fc. The others set or extend a custom style string, which
 * is wrapped in JSON and Base64-encoded before it is sent.
 */
package kd.ai.chatbi.plugin.indexplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.form.ColorUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FormPulginUtil {
    public static void setForeColor(IFormView view, String key, Color color) {
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("fc", new ColorUtils().toHexFromColor(color));
        view.updateControlMetadata(key, fieldMap);
    }

    /**
     * Replaces the control's custom style. The text becomes the content of a JSON object with type
     * 0, and that JSON is Base64-encoded from UTF-8 and sent under cstyles.
     */
    public static void setCustomStyle(IFormView view, String key, String sCustomStyle) {
        Map<String, Object> map = new HashMap<>();
        JSONObject jsonCustomStyle = new JSONObject();
        jsonCustomStyle.put("type", 0);
        jsonCustomStyle.put("content", sCustomStyle);

        byte[] bytes = Base64.getEncoder().encode(jsonCustomStyle.toJSONString().getBytes(StandardCharsets.UTF_8));
        String sCustomStyleBase64 = new String(bytes, StandardCharsets.UTF_8);
        map.put("cstyles", sCustomStyleBase64);
        view.updateControlMetadata(key, map);
    }

    /**
     * Adds CSS text after the style the control already has. The stored value is decoded the way
     * setCustomStyle encodes it, its content is placed in front of the new text, and the result is
     * written back. Empty input changes nothing.
     */
    public static void appendCustomStyle(IFormView view, String key, String sCustomStyle) {
        if (StringUtils.isEmpty(sCustomStyle))
            return;
        Control container = view.getControl(key);
        String sOldCustomStyle_Encoded = container.getCustomeStyles();
        String sOldCustomStyle = "";
        if (StringUtils.isNotEmpty(sOldCustomStyle_Encoded)) {
            String sOldCustomStyle_Decoded = new String(Base64.getDecoder().decode(sOldCustomStyle_Encoded));
            JSONObject jsonCustomStyle = JSON.parseObject(sOldCustomStyle_Decoded);
            sOldCustomStyle = jsonCustomStyle.getString("content");
        }

        sCustomStyle = sOldCustomStyle + sCustomStyle;
        FormPulginUtil.setCustomStyle(view, key, sCustomStyle);
    }
}
