// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity;

public class TypesContainer {
    public TypesContainer() {
    }
    public static Object createInstance(Class<?> a0) { return null; }
}
