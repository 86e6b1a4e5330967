/*
 * Masks a string for display by replacing its middle with asterisks while keeping the original
 * length. How many leading and trailing characters stay visible depends on which length band the
 * string falls in.
 */
package kd.ai.chatbi.common;

import kd.bos.dataentity.utils.StringUtils;

public class DataTransitionUtil {

	/**
	 * 字段脱敏
	 * 
	 * 小于等于3位：保留第一位；
	 * 
	 * 4-7位：保留前1后1；
	 * 
	 * 8-10位：保留前2后 3；
	 * 
	 * 大于等于11位：保留前3后4；
	 */
	public static String fieldDesensitization(String content) {
		// 空字符串不处理
		if (StringUtils.isBlank(content)) {
			// Null, empty and whitespace-only input is returned as is, so callers get back exactly
			// what they passed.
			return content;
		}

		StringBuilder result;
		// The asterisk count is the length minus the kept characters; for example, 13 characters
		// keep 3 in front and 4 at the end, leaving 13 - 7 = 6 asterisks.
		if (content.length() >= 11) {
			result = new StringBuilder(content.substring(0, 3));
			for (int i = 0, len = content.length() - 7; i < len; i++) {
				result.append("*");
			}
			result.append(content.substring(content.length() - 4));
		} else if (content.length() > 7) {
			result = new StringBuilder(content.substring(0, 2));
			for (int i = 0, len = content.length() - 5; i < len; i++) {
				result.append("*");
			}
			result.append(content.substring(content.length() - 3));
		} else if (content.length() > 3) {
			result = new StringBuilder(content.substring(0, 1));
			for (int i = 0, len = content.length() - 2; i < len; i++) {
				result.append("*");
			}
			result.append(content.substring(content.length() - 1));
		} else if (content.length() > 1) {
			result = new StringBuilder(content.substring(0, 1));
			for (int i = 0, len = content.length() - 1; i < len; i++) {
				result.append("*");
			}
		} else {
			result = new StringBuilder(content);
		}

		return result.toString();
	}

}
