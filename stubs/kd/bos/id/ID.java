// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.id;

public class ID {
    public ID() {
    }
    public static long genLongId() { return 0L; }
    public static String genStringId() { return null; }
}
