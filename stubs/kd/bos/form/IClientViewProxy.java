// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    default void addAction(String a0, Map<String,Object> a1) { }
    default Map<String,Object> getControlMetaState(String a0) { return null; }
    default void setEntryProperty(String a0, String a1, Map<String,Object> a2) { }
    default void setFieldProperty(String a0, String a1, int a2) { }
}
