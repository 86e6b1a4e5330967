/*
 * Changes the status of single field rows in a data set's metadata, and drops a data set's
 * physical table. Both go through the aidb route.
 */
package kd.ai.chatbi.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据集（gai_cbi_dataset）的字段状态与物理表
 */
public class DataSetService {

    private static final DBRoute ROUTE = DBRoute.of("aidb");

    /**
     * 设置数据集字段的状态
     * @param status enable 或 disable
     */
    public void updateDataSetFieldStatus(Long dataSetId, List<String> fieldCodes, String status) {
        // A null or empty list sends no batch. Otherwise each field code gets one parameter row
        // that pairs it with the same status and data set id.
        if (fieldCodes == null || fieldCodes.isEmpty()) {
            return;
        }
        String sql = "update t_gai_cbi_dataset_meta set ffield_status = ? where fid = ? and ffieldcode = ?";
        DB.executeBatch(ROUTE, sql, fieldCodes.stream().map(code -> new Object[]{status, dataSetId, code}).collect(Collectors.toList()));
    }

    /**
     * 删除本地文件数据集的物理表（表不存在时不处理）
     */
    public void dropDataSetTable(String tableName) {
        // Names made of anything other than letters, digits and underscores are ignored without
        // error. The existence check compares the upper-cased name with KSQL_USERTABLES, so a
        // missing table does not raise an error.
        if (tableName == null || !tableName.matches("[A-Za-z0-9_]+")) {
            return;
        }
        DB.execute(ROUTE, String.format("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') DROP TABLE %s",
                tableName.toUpperCase(), tableName));
    }
}
