// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent a0) { }
    default void itemClick(ItemClickEvent a0) { }
}
