// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.resource;

/** Localised texts: the stand-in has one language, so the given text is the text. */
public class ResManager {
    public ResManager() {
    }
    public static String loadKDString(String a0, String a1, String a2) { return a0; }
    public static String loadKDString(String a0, String a1, String a2, Object... a3) {
        return a3 == null || a3.length == 0 || a0 == null ? a0 : String.format(a0, a3);
    }
}
