/*
 * Reads and writes the vectorization records of data sets in t_gai_cbi_dataset_vector and deletes
 * rows in related tables, all on the aidb route through the platform DB helper. Queries return
 * each row as a map keyed by column name. Status is stored as a string: updates bind
 * String.valueOf of the int status, and conditions use quoted literals such as '0' or '3'. Writes
 * that record who acted take the current user from RequestContext and the time from a new Date, so
 * they need a request context on the calling thread.
 */
package kd.ai.chatbi.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.enums.VectorStatusEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class DataSetUtil {

    /**
     * Column order of the insert; it must stay aligned one to one with SYMBOL_ARRAY12 and with the
     * order values are added in insertDatasetVectorRecord, or values land in the wrong columns.
     */
    private static final String[] FIELD_ARRAY = {"fid", "fdatasetid", "fstatus",
            "ffields", "fieldforvector", "fieldnameforvector",
            "fcreatorid", "fmodifierid", "foperator",
            "fcreatetime", "fmodifytime", "foperatetime",
            "fmessage", "fvectortype"};

    /**
     * Fourteen placeholders, one per entry of FIELD_ARRAY; add or remove one here whenever a
     * column changes.
     */
    private static final String[] SYMBOL_ARRAY12 = {"?", "?", "?",
            "?", "?", "?",
            "?", "?", "?",
            "?", "?", "?",
            "?", "?",};


    public static final String T_GAI_CBI_DATASET_VECTOR = "t_gai_cbi_dataset_vector";
    public static final String T_CBI_DIMEN_ATT_CONFIG = "t_cbi_dimen_att_config";
    public static final String T_CBI_DATASET_DMCF = "t_cbi_dataset_dmcf";
    public static final String T_CBI_DATASET_DMDETAILS = "t_cbi_dataset_dmdetails";
    public static final String T_CBI_DATASET_INTERPRETIO = "t_cbi_dataset_interpretio";

    /**
     * Looks records up by fid and returns an empty list when nothing matches; unlike the
     * by-data-set query it does not read fvectortype.
     */
    public List<Map<String, Object>> queryDataSetVectorById(Long id) {
        String sql = "select fid, fdatasetid, fstatus, ffields, "
                + "fieldforvector, fieldnameforvector, "
                + "fcreatorid, fmodifierid, foperator,"
                + "fcreatetime, fmodifytime, foperatetime,"
                + "fmessage "
                + "from t_gai_cbi_dataset_vector where fid = ?";
        List<Map<String, Object>> mapList = DB.query(DBRoute.of("aidb"), sql, new Object[]{id}, (rs) -> {
            List<Map<String, Object>> list = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("fid", rs.getLong("fid"));
                map.put("fdatasetid", rs.getLong("fdatasetid"));
                map.put("fstatus", rs.getString("fstatus"));
                map.put("ffields", rs.getString("ffields"));
                map.put("fieldforvector", rs.getString("fieldforvector"));
                map.put("fieldnameforvector", rs.getString("fieldnameforvector"));
                // User ids are read back as strings although the insert binds them as longs.
                map.put("fcreatorid", rs.getString("fcreatorid"));
                map.put("fmodifierid", rs.getString("fmodifierid"));
                map.put("foperator", rs.getString("foperator"));
                map.put("fcreatetime", rs.getTimestamp("fcreatetime"));
                map.put("fmodifytime", rs.getTimestamp("fmodifytime"));
                map.put("foperatetime", rs.getTimestamp("foperatetime"));
                map.put("fmessage", rs.getString("fmessage"));
                list.add(map);
            }
            return list;
        });
        return mapList;
    }

    /**
     * 根据dataset获取最新的数据集向量化配置 queryDataSetVectorByDataSetId
     */
    public static List<Map<String, Object>> queryDataSetVectorByDataSetId(Long dataSetId) {
        // Newest first by fcreatetime, so element 0 is the latest configuration; an unknown data
        // set yields an empty list.
        String sql = "select fid, fdatasetid, fstatus, ffields, "
                + "fieldforvector, fieldnameforvector, "
                + "fcreatorid, fmodifierid, foperator,"
                + "fcreatetime, fmodifytime, foperatetime,"
                + "fmessage,fvectortype "
                + "from t_gai_cbi_dataset_vector where fdatasetid = ? order by fcreatetime desc";
        List<Map<String, Object>> mapList = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataSetId}, (rs) -> {
            List<Map<String, Object>> list = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("fid", rs.getLong("fid"));
                map.put("fdatasetid", rs.getLong("fdatasetid"));
                map.put("fstatus", rs.getString("fstatus"));
                map.put("ffields", rs.getString("ffields"));
                map.put("fieldforvector", rs.getString("fieldforvector"));
                map.put("fieldnameforvector", rs.getString("fieldnameforvector"));
                map.put("fcreatorid", rs.getString("fcreatorid"));
                map.put("fmodifierid", rs.getString("fmodifierid"));
                map.put("foperator", rs.getString("foperator"));
                map.put("fcreatetime", rs.getTimestamp("fcreatetime"));
                map.put("fmodifytime", rs.getTimestamp("fmodifytime"));
                map.put("foperatetime", rs.getTimestamp("foperatetime"));
                map.put("fmessage", rs.getString("fmessage"));
                map.put("fvectortype", rs.getString("fvectortype"));
                list.add(map);
            }
            return list;
        });
        return mapList;
    }


    /**
     * Moves only rows in status '0' or '3' to the cancelled value of VectorStatusEnum; rows in any
     * other status stay as they are, and modifier and operator are both set to the current user.
     */
    public static void updateDatasetVectorCancel(long datasetId) {
        Date currentDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        String updateSql1 = "update t_gai_cbi_dataset_vector "
                + "set fstatus = ?,"//取消状态
                + "fmodifierid = ?,"
                + "fmodifytime = ?, "
                + "foperator = ? , "
                + "foperatetime = ? "
                + "where fdatasetid = ? and fstatus in ('0','3')";
        DB.update(DBRoute.of("aidb"), updateSql1,
                new Object[]{String.valueOf(VectorStatusEnum.ON_CANCELLED.getValue()),
                        userId, currentDate, userId, currentDate, datasetId});
    }


    /**
     * Same as the overload above but also overwrites fmessage; the bind order puts message just
     * before datasetId to match the SQL.
     */
    public static void updateDatasetVectorCancel(long datasetId, String message) {
        Date currentDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        String updateSql1 = "update t_gai_cbi_dataset_vector "
                + "set fstatus = ?,"//取消状态
                + "fmodifierid = ?,"
                + "fmodifytime = ?, "
                + "foperator = ? , "
                + "foperatetime = ? , "
                + "fmessage =? "
                + "where fdatasetid = ? and fstatus in ('0','3')";
        DB.update(DBRoute.of("aidb"), updateSql1,
                new Object[]{String.valueOf(VectorStatusEnum.ON_CANCELLED.getValue()), userId,
                        currentDate, userId, currentDate, message, datasetId});
    }


    /**
     * Conditional transition: only rows of the data set currently in oldStatus move to newStatus,
     * so if the status has already moved on, no row changes. A blank message keeps the stored
     * fmessage; modifier columns are not touched, only operator and operate time.
     */
    public static void updateDatasetVectorRecordStatus(long datasetId, int oldStatus, int newStatus, String message) {
        Date currentDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        if (StringUtils.isBlank(message)) {
            String updateSql1 = "update t_gai_cbi_dataset_vector "
                    + "set fstatus = ?, "
                    + "foperator = ? , "
                    + "foperatetime = ?"
                    + "where fdatasetid = ? and fstatus = ?";
            DB.update(DBRoute.of("aidb"), updateSql1,
                    new Object[]{String.valueOf(newStatus), userId, currentDate, datasetId, String.valueOf(oldStatus)});
        } else {
            String updateSql1 = "update t_gai_cbi_dataset_vector "
                    + "set fstatus = ?, "
                    + "foperator = ? , "
                    + "foperatetime = ?, "
                    + "fmessage =? "
                    + "where fdatasetid = ? and fstatus = ?";
            DB.update(DBRoute.of("aidb"), updateSql1,
                    new Object[]{String.valueOf(newStatus), userId, currentDate, message, datasetId, String.valueOf(oldStatus)});
        }

    }


    /**
     * Sets the status of one record, matched by both id and data set, whatever its current status.
     */
    public static void updateDatasetVectorRecordStatus(long datasetId, long vectorId, int newStatus) {
        Date currentDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        String updateSql1 = "update t_gai_cbi_dataset_vector "
                + "set fstatus = ?, "
                + "foperator = ? , "
                + "foperatetime = ? "
                + "where fdatasetid = ? and fid = ?";
        DB.update(DBRoute.of("aidb"), updateSql1,
                new Object[]{String.valueOf(newStatus), userId, currentDate, datasetId, vectorId});
    }


    /**
     * Writes the message only while the record is in status '1'; in any other status no row
     * changes and the caller is not told.
     */
    public static void updateDatasetVectorRecordMessage(long id, long datasetId, String message) {
        String updateSql1 = "update t_gai_cbi_dataset_vector "
                + "set fmessage =? "
                + "where fid = ? and fdatasetid = ? and fstatus = '1'";
        DB.update(DBRoute.of("aidb"), updateSql1,
                new Object[]{message, id, datasetId});
    }


    /**
     * Replaces ffields only when the record's current status equals status.
     */
    public static void updateDatasetVectorRecord(long id, long datasetId, int status, String ffields) {
        String updateSql1 = "update t_gai_cbi_dataset_vector "
                + "set ffields =? "
                + "where fid = ? and fdatasetid = ? and fstatus = ? ";
        DB.update(DBRoute.of("aidb"), updateSql1,
                new Object[]{ffields, id, datasetId, String.valueOf(status)});
    }


    /**
     * selectDataMapStr fills ffields and modeType fills fvectortype; status is bound as an int
     * here, unlike the string used by the updates.
     */
    public static void insertDatasetVectorRecord(long datasetId, int status, String selectDataMapStr,
                                                 String message, String modeType,
                                                 String fieldForVector, String fieldNameForVector) {
        Date currentDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        List<Object> rowList = new ArrayList<>(16);
        // A fresh id on every call, so repeated calls create separate records rather than updating
        // one.
        long id = ID.genLongId();
        rowList.add(id);
        rowList.add(datasetId);
        rowList.add(status);
        rowList.add(selectDataMapStr);
        rowList.add(fieldForVector);
        rowList.add(fieldNameForVector);
        rowList.add(userId);
        rowList.add(userId);
        rowList.add(userId);
        rowList.add(currentDate);
        rowList.add(currentDate);
        rowList.add(currentDate);
        rowList.add(message);
        rowList.add(modeType);
        List<Object[]> tableData = new ArrayList<>(4);
        // A single-row batch: tableData holds one Object[] in FIELD_ARRAY order.
        tableData.add(rowList.toArray());
        List<String> fieldStrList1 = Arrays.asList(FIELD_ARRAY);
        List<String> symbolList1 = Arrays.asList(SYMBOL_ARRAY12);
        // Produces insert into t_gai_cbi_dataset_vector (fid,fdatasetid,...,fvectortype) values
        // (?,?,...,?) with fourteen columns and fourteen placeholders.
        String insertSql = String.format("insert into %s (%s) values (%s)",
                T_GAI_CBI_DATASET_VECTOR,
                String.join(",", fieldStrList1),
                String.join(",", symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
    }


    /**
     * 清理向量化记录
     */
    public static void delDatasetVectorRecordByDataSetId(long datasetId) {
        // 构建删除SQL
        String deleteSql = String.format("DELETE FROM %s WHERE fdatasetid = %s",
                T_GAI_CBI_DATASET_VECTOR, datasetId);
        // Removes every record of the data set regardless of status; the long id is written into
        // the SQL text instead of being bound.
        DB.execute(DBRoute.of("aidb"), deleteSql);
    }


    public static void delDataSetDimensionAttrConfigByDataSetId(long datasetId) {
        String deleteSql = String.format("DELETE FROM %S WHERE fdatasetid=%s", T_CBI_DIMEN_ATT_CONFIG, datasetId);
        // Drops all dimension attribute config rows of the data set.
        DB.execute(DBRoute.of("aidb"), deleteSql);
    }

    /**
     * 删除向量化相关
     */
    public static void delDataSetDmdetails(long datasetId) {
        // 删除子记录
        String deleteDetailsSql = String.format("DELETE FROM %s WHERE fid IN (SELECT fid FROM %s WHERE fdatasetid = %d)",
                T_CBI_DATASET_DMDETAILS, T_CBI_DATASET_DMCF, datasetId);
        // Detail rows are found through the fid of the config rows, so they must be deleted first;
        // once the config rows are gone the subquery matches nothing and the details would remain.
        DB.execute(DBRoute.of("aidb"), deleteDetailsSql);

        // 删除主记录
        String deleteCfSql = String.format("DELETE FROM %s WHERE fdatasetid = %d",
                T_CBI_DATASET_DMCF, datasetId);
        DB.execute(DBRoute.of("aidb"), deleteCfSql);

    }

    /**
     * 删除提示词 deleteDatasetInterpretio
     */
    public static void deleteDatasetInterpretio(long fid) {
        String deleteSql = String.format("DELETE FROM %s WHERE fthemeid =%s",
                T_CBI_DATASET_INTERPRETIO, fid);
        // Matches the argument against fthemeid, not fid.
        DB.execute(DBRoute.of("aidb"), deleteSql);
    }


}
