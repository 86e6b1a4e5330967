// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent event) { }
    default void click(EventObject event) { }
}
