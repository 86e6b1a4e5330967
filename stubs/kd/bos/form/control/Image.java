// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

/** An image: keeps its URL. */
public class Image extends Control {
    private String url;

    public Image() {
    }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    @Override
    public String toString() {
        return "url " + url;
    }
}
