// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Reversible encoding of stored secrets: encode marks and Base64-encodes, decode undoes it. */
public class Encrypters {
    private static final String PREFIX = "enc:";

    public Encrypters() {
    }
    public static String encode(String text) {
        if (text == null || text.startsWith(PREFIX)) {
            return text;
        }
        return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
    /** Text that encode did not produce is handed back as it is. */
    public static String decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
