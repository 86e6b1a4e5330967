// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.openapi.common.util;

import com.google.common.net.InetAddresses;

public interface IPWhiteListUtil {
    /** A dotted-quad IPv4 literal. */
    public static boolean isValidIpAddress(String a0) {
        return a0 != null && a0.matches("\\d{1,3}(\\.\\d{1,3}){3}") && InetAddresses.isInetAddress(a0);
    }
    /** An IPv6 literal. */
    public static boolean isValidIpV6Address(String a0) {
        return a0 != null && a0.contains(":") && InetAddresses.isInetAddress(a0);
    }
}
