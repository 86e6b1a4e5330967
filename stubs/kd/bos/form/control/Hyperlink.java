// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

/** A hyperlink: keeps its URL. */
public class Hyperlink extends Control {
    private String url;

    public Hyperlink() {
    }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    @Override
    public String toString() {
        return "url " + url;
    }
}
