// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public UrlService() {
    }
    /** The context URL of the site without the trailing slash (from the client context path). */
    public static String getDomainContextUrl() {
        String url = RequestContext.get().getClientFullContextPath();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
    /** A stored image path made a full URL; a full URL is kept. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
