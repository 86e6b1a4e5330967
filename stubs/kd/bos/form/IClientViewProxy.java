// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    /**
     * Does nothing in this stub, while the host queues the action for the client.
     */
    default void addAction(String action, Map<String,Object> param) { }
    default Map<String,Object> getControlMetaState(String key) { return null; }
    default void setEntryProperty(String key, String property, Map<String,Object> value) { }
    default void setFieldProperty(String key, String property, int value) { }
}
