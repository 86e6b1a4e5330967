/*
 * Catalogue of the string keys used on the data-model configuration bills, read through getKey()
 * and, for the five bill constants, getTableKey(). DataModelTabEnum takes its form ids from the
 * bill constants, and many field keys repeat the strings of same-named MetricMapEnum constants, so
 * changing a key here may call for the same change there. A constant is only a name: nothing
 * checks that the key exists on any form.
 */
package kd.ai.chatbi.common.enums;

/**
 * Keys of the data-model configuration bills (aggregation date, dimension config, metric
 * semantics, metric tree, dimension attribution) and of their fields, entries and controls.
 * For a bill, getKey() is its form id and getTableKey() its table; other constants have no table.
 */
public enum DataSourceNDimensionConfigEnum {
    /** bill: aggregation date */
    CBI_AGGREGATION_DATE_CONF("cbi_aggregation_date_conf", "t_cbi_aggregation_date_conf"),
    /** bill: dimension config */
    CBI_DIMENSION_CONFIG("cbi_dimension_config", "t_cbi_dimension_config"),
    /** bill: metric semantics */
    SEMENTIC_CONFIG_ALL("cbi_datamodel_semcnf", "t_cbi_datamodel_semcnf"),
    /** bill: metric trees */
    METRIC_TREE_BILL("cbi_metric_tree", "t_cbi_metric_tree"),
    /** bill: dimension attribution */
    DIMENSION_ATTRIBUTION_BILL("cbi_dimension_attribution", "t_cbi_dimension_attribution"),
    /** the data model a bill belongs to */
    DATA_MODEL("datamodelid"),
    /** aggregation period: DAY, MONTH or YEAR */
    AGGREGATION_DATA_TYPE("aggregationdatetype"),
    /** date format of the aggregation period */
    AGGREGATION_DATA_TYPE_FORMAT("aggdateformat"),
    /** entry: date field of each data source */
    DATE_TYPE_ENTITY("dateentity"),
    /** data source of a date row */
    DATASOURCE_NAME("datasourceid"),
    /** format of the date field's values */
    DATE_FORMAT("dateformat"),
    /** name of the date field */
    GROUP_BY_DATE_FIELD("datefield"),
    /** code of the date field */
    GROUP_BY_DATE_FIELD_KEY("datefieldkey"),
    /** entry: the model's dimensions */
    FLAT_DIMENSIONS("flatdimensions"),
    /**
     * FLAT_DIMENSION_NAME uses the same key as MetricMapEnum.FLAT_DIMENSION_NAME;
     * FLAT_DIMENSION_KEY has no counterpart there.
     */
    FLAT_DIMENSION_NAME("flatdimensionname"),
    FLAT_DIMENSION_KEY("flatdimensionkey"),
    /** NORMAL or DATE */
    DIMENSION_TYPE("dimensiontype"),
    /** entry: the data-source fields behind each dimension (t_cbi_dimension_bill) */
    DIMENSION_ENTITY("dimensionbill"),
    /**
     * DIMENSION_NAME, DIMENSION_CLASS and DIMENSION_KEY share their strings with the matching
     * MetricMapEnum constants.
     */
    DIMENSION_NAME("dimensionname"),
    DIMENSION_CLASS("dimensionclass"),
    DIMENSION_KEY("dimensionkey"),
    /**
     * Same key as MetricMapEnum.JOIN_DATASET.
     */
    JOIN_DATASET("joindataset"),
    /** the data source a dimension's values are taken from by default */
    DEFAULT_DATASOURCE("default"),
    /** tree of the dimensions */
    DIMENSION_TREE("dimensiontree"),
    /** entry: dimension hierarchy */
    DIMENSION_CONF_TREE_ENTRY("dimensionconftree"),
    /**
     * A key of its own, distinct from DIMENSION_TREE ("dimensiontree").
     */
    DIMENSION_TREE_NAME("dimensiontreename"),
    /** entry: associated dimensions */
    DIMENSION_ASSOCIATION_ENTRY("associationentry"),
    /**
     * Listed after the association entry key, like DIMENSION_TREE_NAME after the hierarchy entry.
     */
    DIMENSION_ASSOCIATION_NAME("associationname"),
    /** entry: the metrics of the semantic config */
    SEMAMTIC_CONFIG("entryentity1"),
    /**
     * SEMAMTIC_INDICATOR_NAME is "indicator_name" while MetricMapEnum.INDICATOR_NAME is
     * "indicatorname", so the two name keys cannot stand in for each other even though both enums
     * use "indicatorkey" for the metric code.
     */
    SEMAMTIC_INDICATOR_NAME("indicator_name"),
    SEMAMTIC_INDICATOR_KEY("indicatorkey"),
    SEMAMTIC_FIELDNAME_NAME("fieldname"),
    /**
     * These keys follow the SEMAMTIC_CONFIG entry; INDICATOR_JOIN_DS has the same string as
     * MetricMapEnum.INDICATOR_JOIN_DS.
     */
    INDEX_TYPE("index_type"),
    INDICATOR_COMPUTER("indicator_computer"),
    INDICATOR_JOIN_DS("indicator_join_ds"),
    /**
     * Last key listed after SEMAMTIC_CONFIG, whose key "entryentity1" differs from
     * METRIC_TREE_ENTRYENTITY's "entryentity" only by the digit.
     */
    REACH_RULE("reach_rule"),
    /** entry: the metric trees */
    METRIC_TREE_ENTRYENTITY("entryentity"),
    /** the tree as JSON */
    METRIC_TREE_CONTENT("metrictreecontent"),
    /**
     * Like every non-bill constant it carries no table key.
     */
    METRIC_TREE_NAME("metrictreename"),
    /** root metric id, -1 for a new tree */
    METRIC_TREE_ROOT_METRIC("rootmetric"),
    /**
     * The selected-root and selected-name keys are separate strings from METRIC_TREE_ROOT_METRIC
     * and METRIC_TREE_NAME.
     */
    METRIC_TREE_SELECTED_ROOT_METRIC("selectedrootmetric"),
    METRIC_TREE_SELECTED_TREE_NAME("selectedtreename"),
    METRIC_TREE_SELECT_METRIC("selectmetric");

    /**
     * The form id for a bill constant, otherwise the field, entry or control key.
     */
    private final String key;
    /**
     * Set only for the five bill constants; null for all others.
     */
    private final String tableKey;

    /**
     * Used by every non-bill constant, leaving tableKey null.
     */
    DataSourceNDimensionConfigEnum(String key) {
        this(key, null);
    }

    /**
     * Used by the five bill constants, which name both a form id and its table.
     */
    DataSourceNDimensionConfigEnum(String key, String tableKey) {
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
