// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.resource;

/** Localised texts: the stand-in has one language, so the given text is the text. */
public class ResManager {
    public ResManager() {
    }
    /**
     * Ignores resourceId and project; the platform looks the text up by resource id.
     */
    public static String loadKDString(String text, String resourceId, String project) { return text; }
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 || text == null ? text : String.format(text, args);
    }
}
