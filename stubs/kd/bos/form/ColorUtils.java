// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class ColorUtils {
    public ColorUtils() {
    }
    /** The colour as the client takes it, #rrggbb. */
    public String toHexFromColor(java.awt.Color a0) {
        return String.format("#%02x%02x%02x", a0.getRed(), a0.getGreen(), a0.getBlue());
    }
}
