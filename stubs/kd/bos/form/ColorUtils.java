// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class ColorUtils {
    public ColorUtils() {
    }
    /** The colour as the client takes it, #rrggbb. */
    public String toHexFromColor(java.awt.Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
