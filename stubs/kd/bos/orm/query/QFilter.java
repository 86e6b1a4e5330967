// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.orm.query;

public class QFilter {
    public QFilter() {
    }
    public QFilter(String a0, String a1, Object a2) {
    }
    public void __setCP(String a0) { }
    public void __setProperty(String a0) { }
    public void __setValue(Object[] a0) { }
    public QFilter and(QFilter a0) { return null; }
    public static QFilter and(QFilter a0, QFilter a1) { return null; }
    public static QFilter fromSerializedString(String a0) { return null; }
    public static QFilter ftlike(String a0, String[] a1) { return null; }
    public Object getCP() { return null; }
    public String getProperty() { return null; }
    public Object getValue() { return null; }
    public QFilter[] toArray() { return null; }
    public String toSerializedString() { return null; }
}
