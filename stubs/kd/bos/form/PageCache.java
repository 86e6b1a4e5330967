// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public interface PageCache {
    default String get(String a0) { return null; }
    default Object getAll() { return null; }
    default void put(String a0, String a1) { }
    default void remove(String a0) { }
}
