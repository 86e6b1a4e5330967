// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;

public class SerializationUtils {
    public SerializationUtils() {
    }
    public static Object deSerializeFromBase64(String a0) { return null; }
    public static FilterCondition fromJsonString(String a0, Class<FilterCondition> a1) { return null; }
    public static String serializeToBase64(DynamicObject a0) { return null; }
    public static String toJsonString(FilterCondition a0) { return null; }
}
