// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.algo;

import java.util.Iterator;

/** Rows of a query, read once by iteration. */
public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    /** Number of rows (with distinct: of distinct values of the field). */
    int count(String field, boolean distinct);
    DataSet distinct();
    DataSet top(int n);
    @Override
    void close();
}
