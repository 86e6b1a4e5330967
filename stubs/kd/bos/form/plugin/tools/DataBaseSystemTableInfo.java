// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin.tools;

public class DataBaseSystemTableInfo {
    public DataBaseSystemTableInfo() {
    }
    public static boolean isSystemTable(String a0, String a1) { return false; }
}
