// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db;

public interface ResultSetHandler<T> {
    T handle(java.sql.ResultSet resultSet) throws Exception;
}
