// Stand-in for the host platform (engine side, not kd.bos API): files the user uploads.
package chatbi.host;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;

/** A file the user uploads lands in the temp file cache; the client then holds its full URL. */
public final class Uploads {
    private static int counter;

    private Uploads() {
    }

    /** Saves the file for two hours; returns its full URL (context path + temp file URL). */
    public static String save(String name, byte[] content) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, content, 7200);
        String address = RequestContext.get().getClientFullContextPath();
        return (address.endsWith("/") ? address : address + "/") + url;
    }

    /** Saves the file and describes it as the upload events carry it: name, url, size (an Integer), uid, type, status. */
    public static synchronized Map<String, Object> attachment(String name, byte[] content) {
        Map<String, Object> att = new LinkedHashMap<>();
        att.put("name", name);
        att.put("url", save(name, content));
        att.put("size", content.length);
        att.put("uid", "rc-upload-" + System.currentTimeMillis() + "-" + (++counter));
        att.put("type", name.substring(name.lastIndexOf('.') + 1));
        att.put("status", "success");
        att.put("lastModified", System.currentTimeMillis());
        return att;
    }
}
