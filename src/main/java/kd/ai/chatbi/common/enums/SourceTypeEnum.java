/*
 * Holds the string codes stored in the sourcetype field of a data source or data set.
 */
package kd.ai.chatbi.common.enums;

/**
 * Source type of a data source or data set (sourcetype).
 */
public enum SourceTypeEnum {
    /** Excel or CSV file */
    ODS_SOURCE("2"),
    /** business object of the host */
    FORM_PAGE("4"),
    /** external database */
    EXTERNAL_SOURCE("5"),
    /** third-party metric library */
    TRD_SOURCE("6"),
    /** data-cloud metric library */
    TRD_SOURCE_DATA_CLOUD("8");

    /**
     * The codes are strings with gaps (no 1, 3 or 7), and no lookup from a code back to a constant
     * exists here.
     */
    private final String value;

    SourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
