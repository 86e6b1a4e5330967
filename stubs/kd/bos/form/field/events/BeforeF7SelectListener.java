// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    default void beforeF7Select(BeforeF7SelectEvent e) { }
}
