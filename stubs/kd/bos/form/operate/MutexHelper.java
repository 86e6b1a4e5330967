// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operate;

public class MutexHelper {
    public MutexHelper() {
    }
    public static void release(String a0, String a1, String a2) { }
    public static boolean require(String a0, long a1, String a2, boolean a3, Object a4) { return false; }
}
