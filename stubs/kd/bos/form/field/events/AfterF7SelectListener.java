// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    default void afterF7Select(AfterF7SelectEvent e) { }
}
