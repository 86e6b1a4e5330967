// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent e) { }
}
