// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.resource;

public class ResManager {
    public ResManager() {
    }
    public static String loadKDString(String a0, String a1, String a2) { return null; }
    public static String loadKDString(String a0, String a1, String a2, Object[] a3) { return null; }
}
