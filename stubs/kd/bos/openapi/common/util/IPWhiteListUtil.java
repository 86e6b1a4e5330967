// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.openapi.common.util;

public interface IPWhiteListUtil {
    public static boolean isValidIpAddress(String a0) { return false; }
    public static boolean isValidIpV6Address(String a0) { return false; }
}
