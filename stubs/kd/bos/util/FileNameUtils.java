// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.util;

public class FileNameUtils {
    public FileNameUtils() {
    }
    /** The file service path of an attachment: /tenant/account/app/name. */
    public static String getAttachmentFileName(String a0, String a1, String a2, String a3) {
        return "/" + a0 + "/" + a1 + "/" + a2 + "/" + a3;
    }
}
