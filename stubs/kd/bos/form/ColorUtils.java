// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class ColorUtils {
    public ColorUtils() {
    }
    public Object toHexFromColor(java.awt.Color a0) { return null; }
}
