// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field.events;

import java.util.Map;

public interface CodeEditListener {
    default void customHints(Map<String,Object> hints) { }
}
