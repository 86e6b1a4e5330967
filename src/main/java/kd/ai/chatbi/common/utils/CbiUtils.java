/*
 * Gives the server's base address in a form that host-relative paths can be appended to.
 */
package kd.ai.chatbi.common.utils;

import kd.bos.url.UrlService;

/**
 * Helpers for the app's web addresses.
 */
public class CbiUtils {

    /**
     * The domain and context path of the server, without a trailing slash, so that host-relative
     * paths ("/...") can be appended.
     */
    public static String getHost() {
        String url = UrlService.getDomainContextUrl();
        if (url == null) {
            // An empty string instead of null, so appending a path still yields a bare
            // host-relative path.
            return "";
        }
        // Every trailing slash is removed, so ".../ctx//" becomes ".../ctx" and appending "/x"
        // never gives a double slash.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
