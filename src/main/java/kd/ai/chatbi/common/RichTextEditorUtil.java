/*
 * Strips HTML tags from rich-text content with two regex passes: first opening and self-closing
 * tags, then closing tags. Text and entities such as &amp; are left untouched. Null and empty
 * input are returned unchanged.
 */
package kd.ai.chatbi.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

public class RichTextEditorUtil {
	//定义HTML标签的正则表达式
    private static final Pattern pHtml = Pattern.compile("<[a-zA-Z]{1,9}((?!>).)*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern tHtml = Pattern.compile("</[a-zA-z]{1,9}>", Pattern.CASE_INSENSITIVE);

    // 去除HTML标签，返回纯文本
    public static String getTextByHtml(String html) {
        if (StringUtils.isEmpty(html)) {
            return html;
        }
        // A tag is only matched when its name is 1 to 9 letters and it does not span a line break,
        // since '.' stops at line terminators; other tags stay in the text.
        Matcher start = pHtml.matcher(html);
        html = start.replaceAll("");
        Matcher end = tHtml.matcher(html);
        html = end.replaceAll("");
        return html;
    }
}
