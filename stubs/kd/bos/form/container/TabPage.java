// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.container;

/** A page of a tab. In a form file, the TabPage controls listed right after a Tab control are its pages. */
public class TabPage extends Container {
    public TabPage() {
    }
}
