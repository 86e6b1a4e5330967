/*
 * Runs parameterised SQL on the CBIConstant.DB_ROUTE database through the host's DB layer.
 * queryData maps each result row to an ordered map over the columns the caller names, and
 * queryDataOne picks the first of those rows.
 */
package kd.ai.chatbi.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.db.DB;

/**
 * Parameterised SQL on the app's own database route.
 */
public class SQLUtil {

    public static void execute(String sql, Object[] params) {
        // A null parameter array becomes an empty one before it reaches the DB layer.
        DB.execute(CBIConstant.DB_ROUTE, sql, params == null ? new Object[0] : params);
    }

    /**
     * The rows of the query, each as column -> value (the JDBC object) for the given columns;
     * never null.
     */
    public static List<Map<String, Object>> queryData(String sql, List<String> columns, Object[] params) {
        List<Map<String, Object>> rows = DB.query(CBIConstant.DB_ROUTE, sql, params == null ? new Object[0] : params, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                // A LinkedHashMap keeps the caller's column order in every row.
                Map<String, Object> row = new LinkedHashMap<>(columns.size());
                for (String column : columns) {
                    // Columns are read by label, so each name must be a column of the result; JDBC
                    // throws SQLException otherwise.
                    row.put(column, rs.getObject(column));
                }
                list.add(row);
            }
            return list;
        });
        // A null result from the DB layer becomes an empty list.
        return rows == null ? new ArrayList<>() : rows;
    }

    /**
     * The first row of the query, or null when there is none.
     */
    public static Map<String, Object> queryDataOne(String sql, List<String> columns, Object[] params) {
        // Reads every row of the query and keeps only the first one.
        List<Map<String, Object>> rows = queryData(sql, columns, params);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
