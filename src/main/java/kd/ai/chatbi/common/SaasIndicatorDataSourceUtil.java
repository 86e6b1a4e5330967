/*
 * Classifies a data source from its cbi_datasource row, reading sourcetype and, for SAAS rows,
 * sourcetypetag. Each id-based method runs one QueryServiceHelper.queryOne filtered on id and
 * hands the row to its DynamicObject overload, which does the mapping. Callers that already hold a
 * row can call that overload directly and skip the query.
 */
package kd.ai.chatbi.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaasIndicatorDataSourceUtil {

    /**
     * Saas指标数据类型
     */
    private static final String SAAS_INDICATOR = "6";

    /**
     * 本地文件数据源类型
     */
    private static final String LOCAL_FILE = "2";
    /**
     * 业务对象
     */
    private static final String BUSINESS_OBJECT = "4";
    /**
     * 数据库实体
     */
    private static final String DATABASE = "5";

    /**
     * Saas单索引特殊常量
     */
    private static final String SAAS_SINGLE_INDEX = "saasSingleIndex";
    /**
     * Saas多索引特殊常量
     */
    private static final String SAAS_MULTI_INDEX = "saasMultiIndex";

    /**
     * These are the field names read from the row, and each must appear in the select list of the
     * id-based queries.
     */
    private static final String SOURCE_TYPE = "sourcetype";
    private static final String SOURCE_TYPE_TAG = "sourcetypetag";
    private static final String DATA_SOURCE = "cbi_datasource";


    /**
     * 判断当前ID是否对应指标类型的数据源
     *
     * @param dataSourceID 数据源id
     */
    public static boolean isSaasIndicatorDataSource(long dataSourceID) {
        // Loads only id and sourcetype, which is all the row overload reads; a null row gives
        // false.
        final DynamicObject dataModel = QueryServiceHelper.queryOne(DATA_SOURCE, "id, sourcetype", new QFilter[]{new QFilter("id", "=", dataSourceID)});
        return isSaasIndicatorDataSource(dataModel);
    }

    /**
     * 判断当前数据源是否是指标类型的
     *
     * @param dataSource 数据源
     */
    public static boolean isSaasIndicatorDataSource(DynamicObject dataSource) {
        if (dataSource == null) {
            return false;
        }
        // The code is compared as a string, so only sourcetype 6 is accepted.
        return SAAS_INDICATOR.equalsIgnoreCase(dataSource.getString(SOURCE_TYPE));
    }


    /**
     * 获取数据源类型
     *
     * @param dataSourceID 数据源id
     */
    public static IndicatorType getIndicatorType(long dataSourceID) {
        // Also selects sourcetypetag, because the row overload reads it for SAAS rows.
        final DynamicObject dataModel = QueryServiceHelper.queryOne(DATA_SOURCE,
                "id, sourcetype, sourcetypetag",
                new QFilter[]{new QFilter("id", "=", dataSourceID)});
        return getIndicatorType(dataModel);
    }

    /**
     * 获取数据源类型
     *
     * @param dataSource 数据源
     */
    public static IndicatorType getIndicatorType(DynamicObject dataSource) {
        if (dataSource == null) {
            return IndicatorType.UNKNOWN;
        }

        String sourceType = dataSource.getString(SOURCE_TYPE);
        // sourcetype must be non-null, since Java throws NullPointerException when switching on a
        // null String. Codes other than 6, 2, 4 and 5 map to UNKNOWN.
        switch (sourceType) {
            case SAAS_INDICATOR:
                String tag = dataSource.getString(SOURCE_TYPE_TAG);
                // Only the tag saasMultiIndex, compared ignoring case, gives the multi-index type;
                // any other tag, including null, falls to single-index.
                if (SAAS_MULTI_INDEX.equalsIgnoreCase(tag)) {
                    return IndicatorType.SAAS_MULTI_INDEX;
                }
                return IndicatorType.SAAS_SINGLE_INDEX;
            case LOCAL_FILE:
                return IndicatorType.FILE;
            case BUSINESS_OBJECT:
                return IndicatorType.BUSINESS_OBJECT;
            case DATABASE:
                return IndicatorType.DATA_BASE;
            default:
                return IndicatorType.UNKNOWN;
        }
    }

    /**
     * This is the result of getIndicatorType. UNKNOWN covers both a null row and an unlisted
     * sourcetype code.
     */
    public enum IndicatorType {
        SAAS_SINGLE_INDEX,
        SAAS_MULTI_INDEX,
        FILE,
        DATA_BASE,
        BUSINESS_OBJECT,
        UNKNOWN
    }
}
