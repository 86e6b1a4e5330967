// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity;

public class TypesContainer {
    public TypesContainer() {
    }
    /** A new instance by the class's no-argument constructor. */
    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }
}
