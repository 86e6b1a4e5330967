// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.openapi.common.util;

import com.google.common.net.InetAddresses;

public interface IPWhiteListUtil {
    /** A dotted-quad IPv4 literal. */
    public static boolean isValidIpAddress(String ip) {
        return ip != null && ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") && InetAddresses.isInetAddress(ip);
    }
    /** An IPv6 literal. */
    public static boolean isValidIpV6Address(String ip) {
        return ip != null && ip.contains(":") && InetAddresses.isInetAddress(ip);
    }
}
