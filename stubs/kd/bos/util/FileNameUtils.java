// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.util;

public class FileNameUtils {
    public FileNameUtils() {
    }
    /** The file service path of an attachment: /tenant/account/app/name. */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + fileName;
    }
}
