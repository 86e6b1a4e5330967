// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    default int count(String a0, boolean a1) { return 0; }
    default DataSet distinct() { return null; }
    default DataSet top(int a0) { return null; }
}
