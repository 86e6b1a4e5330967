// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.util;

public class FileNameUtils {
    public FileNameUtils() {
    }
    public static String getAttachmentFileName(String a0, String a1, String a2, String a3) { return null; }
}
