/*
 * Turns a relative image path into an absolute address by putting CbiUtils.getHost() in front of
 * it.
 */
package kd.ai.chatbi.utils;

import kd.ai.chatbi.common.utils.CbiUtils;

public class PathUtil {

    /**
     * 将图片的相对地址补成带域名和上下文的完整地址，已是完整地址时原样返回
     */
    public static String getImageFullUrl(String relativeUrl) {
        // Null, empty, http:, https: and data: values pass through unchanged, with the schemes
        // matched case-insensitively. For example, img/a.png becomes the host followed by
        // /img/a.png.
        if (relativeUrl == null || relativeUrl.isEmpty() || relativeUrl.matches("(?i)^(https?:|data:).*")) {
            return relativeUrl;
        }
        return CbiUtils.getHost() + (relativeUrl.startsWith("/") ? relativeUrl : "/" + relativeUrl);
    }
}
