// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity;

/** A holder for an out value. */
public class RefObject<T> {
    private T value;

    public RefObject() {
    }
    public RefObject(T value) {
        this.value = value;
    }
    public T getValue() { return value; }
    public void setValue(T value) { this.value = value; }
}
