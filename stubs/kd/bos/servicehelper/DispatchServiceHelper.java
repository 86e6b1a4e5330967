// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    public DispatchServiceHelper() {
    }
    public static Object invokeBizService(String a0, String a1, String a2, String a3, Object[] a4) { return null; }
}
