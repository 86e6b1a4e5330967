/*
 * Maps a java.sql.Types code to one of three category names with a single switch.
 */
package kd.ai.chatbi.utils;

import java.sql.Types;

/**
 * 将 JDBC 类型（java.sql.Types）归为 NUM、DATE 或 TEXT，与 DataSourceUtil.formatDataType 同一套取值
 */
public class SqlTypeClassifierUtil {

    public static String classify(int jdbcType) {
        switch (jdbcType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "NUM";
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "DATE";
            // Every other code falls back to TEXT, including CHAR, VARCHAR, BOOLEAN, BIT and
            // unknown codes, so an unmapped type never throws.
            default:
                return "TEXT";
        }
    }
}
