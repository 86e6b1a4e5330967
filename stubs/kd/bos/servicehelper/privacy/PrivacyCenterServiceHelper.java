// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {
    public PrivacyCenterServiceHelper() {
    }
    public static boolean isDesensitizeField(IDataEntityProperty a0, String a1, String a2, Object a3) { return false; }
    public static boolean isDesensitizeField(String a0, String a1, String a2, String a3, Object a4) { return false; }
}
