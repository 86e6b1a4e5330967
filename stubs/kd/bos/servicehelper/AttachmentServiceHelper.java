// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    public AttachmentServiceHelper() {
    }
    public static AttachmentDto getAttachmentInfoByAttPk(Object a0) { return null; }
    public static List<Map<String,Object>> getAttachments(String a0, String a1, String a2) { return null; }
    public static void saveTempAttachments(String a0, long a1, String a2, Map<String,Object> a3) { }
    public static void upload(String a0, long a1, String a2, List<Map<String,Object>> a3) { }
}
