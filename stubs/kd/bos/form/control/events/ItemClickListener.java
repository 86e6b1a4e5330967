// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent event) { }
    default void itemClick(ItemClickEvent event) { }
}
