/*
 * Turns CSS text into an encoded custom-style string: the CSS goes into a JSON object with type 0
 * and the CSS as content, and the object's UTF-8 JSON text is then Base64 encoded. getCustomStyle
 * first reads the CSS from a classpath resource by name.
 */
package kd.ai.chatbi.plugin.list;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/***
 * @descr 主要用来设置列表查询面板自定义样式
 */
public class CustomStyle {

    /**
     * 读取查询面板css样式文件
     */
    public static String getCustomStyle(String styleFileName){
        try {
            try (InputStream input = CustomStyle.class.getClassLoader()
                    .getResourceAsStream(styleFileName)) {
                // A resource missing from the classpath yields an empty string, and so does any
                // read or encoding error caught below.
                if (input == null) {
                    return "";
                }
                String cssStyle = IOUtils.toString(input, "UTF-8");
                return styleToCustomStyle(cssStyle);
            }
        } catch (Exception e) {
            return "";
        }

    }

    public static String styleToCustomStyle(String style) {
        JSONObject jsonCustomStyle = new JSONObject();
        jsonCustomStyle.put("type", 0);
        jsonCustomStyle.put("content", style);
        // The Base64 output is pure ASCII, so decoding the bytes back as UTF-8 gives the same
        // characters.
        byte[] bytes = Base64.getEncoder()
                .encode(jsonCustomStyle.toJSONString().getBytes(StandardCharsets.UTF_8));
        String sCustomStyleBase64 = new String(bytes, StandardCharsets.UTF_8);
        return sCustomStyleBase64;
    }
}
