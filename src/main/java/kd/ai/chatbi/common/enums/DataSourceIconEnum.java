/*
 * Gives each kind of new data source its icon by pointing at one DatasourceFile constant of
 * ChatBiDbConfigListPlugin. getIconPath builds the path from that plugin's DATASOURCE_PATH and the
 * file's value.
 */
package kd.ai.chatbi.common.enums;

import kd.ai.chatbi.plugin.ChatBiDbConfigListPlugin;
import kd.ai.chatbi.plugin.ChatBiDbConfigListPlugin.DatasourceFile;

/**
 * The icon of a new data source by its kind: one of the data-source icon files
 * (ChatBiDbConfigListPlugin.DatasourceFile), as a host-relative path.
 */
public enum DataSourceIconEnum {
    BIZ_SOURCE(DatasourceFile.BUSINESS_OBJECT),
    EXCEL_SOURCE(DatasourceFile.DATASET),
    MYSQL_SOURCE(DatasourceFile.MYSQL),
    PGSQL_SOURCE(DatasourceFile.POSTGRESQL),
    ORACLE_SOURCE(DatasourceFile.ORACLE);

    private final DatasourceFile file;

    DataSourceIconEnum(DatasourceFile file) {
        this.file = file;
    }

    /**
     * The two strings are joined as they are, with no separator added; for MYSQL_SOURCE the result
     * is DATASOURCE_PATH followed by DatasourceFile.MYSQL.getValue().
     */
    public String getIconPath() {
        return ChatBiDbConfigListPlugin.DATASOURCE_PATH + file.getValue();
    }
}
