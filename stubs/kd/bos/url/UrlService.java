// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.url;

public class UrlService {
    public UrlService() {
    }
    public static String getDomainContextUrl() { return null; }
    public static Object getImageFullUrl(String a0) { return null; }
}
