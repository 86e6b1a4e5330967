// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.encrypt;

public class Encrypters {
    public Encrypters() {
    }
    public static String encode(String a0) { return null; }
}
