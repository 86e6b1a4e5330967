/*
 * Catalogue of the string keys used on the metric-map bill, read through getKey(). Many keys
 * repeat the strings of same-named DataSourceNDimensionConfigEnum constants; a few differ, so the
 * two enums are not interchangeable. For the buttons, getTableKey() gives the panel key instead of
 * a table.
 */
package kd.ai.chatbi.common.enums;

/**
 * Keys of the metric-map bill (cbi_datamodel_metricmap): fields, entries and controls. For the
 * BTN_* buttons getTableKey() is the panel the button shows.
 */
public enum MetricMapEnum {
    /**
     * "datamodel" here, while DataSourceNDimensionConfigEnum.DATA_MODEL is "datamodelid".
     */
    DATA_MODEL("datamodel"),
    /**
     * The only button with no panel key, so getTableKey() returns null for it.
     */
    BTN_ALL("btn_all"),
    BTN_SOURCE_AND_DATE("btn_sourceanddate", "flex_sourceanddate"),
    BTN_DIMENSION("btn_dimension", "flex_dimension"),
    BTN_METRIC("btn_metric", "flex_metric"),
    DB_SOURCE("dbsource"),
    /**
     * From here to JOIN_DATASET the strings equal those of the same-named
     * DataSourceNDimensionConfigEnum constants.
     */
    AGGREGATION_DATA_TYPE("aggregationdatetype"),
    DATE_TYPE_ENTITY("dateentity"),
    DATASOURCE_NAME("datasourceid"),
    DATE_FORMAT("dateformat"),
    GROUP_BY_DATE_FIELD("datefield"),
    GROUP_BY_DATE_FIELD_KEY("datefieldkey"),
    FLAT_DIMENSIONS("flatdimensions"),
    FLAT_DIMENSION_NAME("flatdimensionname"),
    DIMENSION_TYPE("dimensiontype"),
    DIMENSION_TREE("dimensiontree"),
    /** entry: the data-source fields behind each dimension (t_cbi_dimension_bill) */
    DIMENSION_ENTITY("dimensionbill"),
    DIMENSION_NAME("dimensionname"),
    DIMENSION_CLASS("dimensionclass"),
    DIMENSION_KEY("dimensionkey"),
    JOIN_DATASET("joindataset"),
    INDICATOR_TREE("indicatortree"),
    /** entry: the metrics */
    INDICATOR_ENTITY("indicator_entity"),
    /**
     * "indicatorname" here, unlike DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME's
     * "indicator_name".
     */
    INDICATOR_NAME("indicatorname"),
    INDICATOR_KEY("indicatorkey"),
    INDICATOR_JOIN_DS("indicator_join_ds"),
    /** entry: the dimensions a metric can be split by */
    RELEVANT_DIMENSION("relevantdimension"),
    RELEVANT_DIMENSION_NAME("relevantdimensionname"),
    /** entry: the sub-calibers of a metric (one per date aggregation) */
    SUB_CALIBER("subcaliber"),
    /**
     * DATE_TYPE, VALUE_TYPE and AVAILABLE are listed in the sub-caliber entry, where the
     * DateAggregationEnum values dateType, valueType and available are written.
     */
    DATE_TYPE("datetype"),
    VALUE_TYPE("valuetype"),
    ACCESS_MODE("accessmode"),
    AVAILABLE("available"),
    SUBCALIBER_DSID("subcaliberdsid"),
    SUBCALIBER_FIELDCODE("subcaliberfieldcode"),
    JOIN_METRIC("joinmetric");

    private final String key;
    private final String tableKey;

    /**
     * Used by fields, entries and BTN_ALL, leaving tableKey null.
     */
    MetricMapEnum(String key) {
        this(key, null);
    }

    /**
     * Used by the three buttons that name a panel.
     */
    MetricMapEnum(String key, String tableKey) {
        this.key = key;
        this.tableKey = tableKey;
    }

    public String getKey() {
        return key;
    }

    public String getTableKey() {
        return tableKey;
    }
}
