// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class StyleCss {
    public StyleCss() {
    }
    /**
     * Width and height are dropped in this stub, while the host keeps them for the client.
     */
    public void setHeight(String height) { }
    public void setWidth(String width) { }
}
