// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public AccountUtils() {
    }
    public static Account getCorrectAccount(String a0, String a1) { return null; }
}
