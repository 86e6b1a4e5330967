/*
 * Reads agent usage statistics from t_cbi_operation_manage, where each row links a user (fuserid,
 * fusername) to an agent (fagentid) with a use count (fusecount) and a timestamp (fcomputertime).
 * Every method is a static query through DB.query on CBIConstant.DB_ROUTE. The totals either count
 * distinct users or sum fusecount for one agent, optionally within an inclusive time window. The
 * trend methods run one such query per supplied TimeRange and wrap each result in a labelled DTO,
 * and the top-ten methods rank users by summed use count. No state is kept between calls, so they
 * can run in any order.
 */
package kd.ai.chatbi.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.ai.chatbi.common.AgentActivateTendDTO;
import kd.ai.chatbi.common.AgentProblemTopTenDTO;
import kd.ai.chatbi.common.TimeRange;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.db.DB;

/**
 * 运营管理业务类
 *
 **/
public class AgentOperationsManagementService {

    /**
     * 工具类不应被实例化
     */
    private AgentOperationsManagementService() {
        // Throwing here means even a reflective call cannot create an instance, so all behaviour
        // stays in the static methods.
        throw new UnsupportedOperationException("Utility class cannot be instantiated.");
    }

    /**
     * 用户总数量
     */
    public static Long getAgentCountUser(String agentId) {
        // Counts each user once however many rows they have for the agent, so the result is the
        // number of distinct users who ever used it.
        String sql = "SELECT COUNT(distinct fuserid) FROM t_cbi_operation_manage WHERE fagentid = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{agentId}, rs -> {
            // 执行结果处理函数
            if (rs.next()) {
                // COUNT without GROUP BY yields exactly one row, so this is the normal path; the
                // null below is reached only if no row comes back at all.
                return rs.getLong(1); // 返回查询结果
            }
            return null;
        });
    }

    /**
     * 问题总量
     */
    public static Long getAgentCountProblem(String agentId) {
        // Sums fusecount instead of counting rows, so one row with a use count of 3 adds 3
        // questions; with no matching rows SUM is SQL NULL, which JDBC getLong turns into 0 rather
        // than null.
        String sql = "SELECT SUM(fusecount) FROM t_cbi_operation_manage WHERE fagentid = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{agentId}, rs -> {
            // 执行结果处理函数
            if (rs.next()) {
                return rs.getLong(1); // 返回查询结果
            }
            return null;
        });
    }

    /**
     * 活跃用户
     */
    public static Long getAgentActivateUser(String agentId, Date startTime, Date endTime) {
        // Both bounds are inclusive, so a row stamped exactly at endTime still counts; the window
        // comes from the caller and is not computed here.
        String sql = "SELECT COUNT(distinct fuserid) FROM t_cbi_operation_manage WHERE fagentid = ? AND fcomputertime >= ? AND fcomputertime <= ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{agentId, startTime, endTime}, rs -> {
            // 执行结果处理函数
            if (rs.next()) {
                return rs.getLong(1); // 返回查询结果
            }
            return null;
        });
    }

    /**
     * 问题总量（近30天）
     */
    public static Long getAgentCountProblemLastThirtyDay(String agentId, Date startTime, Date endTime) {
        // The thirty-day span comes entirely from the caller's startTime and endTime, filtered
        // with the same inclusive bounds as getAgentActivateUser.
        String sql = "SELECT SUM(fusecount) FROM t_cbi_operation_manage WHERE fagentid = ? AND fcomputertime >= ? AND fcomputertime <= ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{agentId, startTime, endTime}, rs -> {
            // 执行结果处理函数
            if (rs.next()) {
                return rs.getLong(1); // 返回查询结果
            }
            return null;
        });
    }

    /**
     * 查询问题活跃度-用户数据
     */
    public static List<AgentActivateTendDTO> queryAgentActivateTendData(String granularity, List<TimeRange> timeRanges,
            String agentId) {
        // Each TimeRange costs its own query, so N ranges mean N round trips and N entries in
        // input order; an empty list returns an empty result without touching the database.
        String sql = "SELECT COUNT(DISTINCT fuserid) FROM t_cbi_operation_manage WHERE fagentid = ? AND fcomputertime >= ? AND fcomputertime <= ?";
        List<AgentActivateTendDTO> result = new ArrayList<>(16);
        for (TimeRange timeRange : timeRanges) {
            Date start = timeRange.getStartDate();
            Date end = timeRange.getEndDate();
            Long value = DB.query(CBIConstant.DB_ROUTE, sql, new Object[] {agentId, start, end}, rs -> {
                if (rs.next()) {
                    Object obj = rs.getObject(1);
                    // Reading through getObject and Number accepts any numeric column type, and a
                    // NULL becomes 0.
                    return obj == null ? 0L : ((Number) obj).longValue();
                } else {
                    return 0L;
                }
            });
            String timeLabel;
            // Only the exact string "month" selects a year-month label; any other granularity,
            // null included, gets a year-month-day label, always formatted from the range's start
            // date.
            if ("month".equals(granularity)) {
                new SimpleDateFormat("yyyy-MM");
                timeLabel = new SimpleDateFormat("yyyy-MM").format(timeRange.getStartDate());
            } else {
                new SimpleDateFormat("yyyy-MM-dd");
                timeLabel = new SimpleDateFormat("yyyy-MM-dd").format(timeRange.getStartDate());
            }
            AgentActivateTendDTO dto = new AgentActivateTendDTO();
            dto.setDateLabel(timeLabel);
            // The distinct-user count is stored in totalProblemNum, and the range's end date, not
            // the start date used for the label, goes into date.
            dto.setTotalProblemNum(value);
            dto.setDate(timeRange.getEndDate());
            result.add(dto);
        }
        return result;
    }

    /**
     * 查询问题活跃度-问题数据
     */
    public static List<AgentActivateTendDTO> queryAgentActivateTendQuestionData(String granularity, List<TimeRange> timeRanges,
                                                                           String agentId) {
        // ISNULL makes a range with no rows report 0 instead of NULL, and the getObject null check
        // below covers the same case on the Java side.
        String sql = "SELECT ISNULL(SUM(fusecount), 0) FROM t_cbi_operation_manage WHERE fagentid = ? AND fcomputertime >= ? AND fcomputertime <= ?";
        List<AgentActivateTendDTO> result = new ArrayList<>(16);
        // 遍历时间范围，执行查询
        for (TimeRange timeRange : timeRanges) {
            Date start = timeRange.getStartDate();
            Date end = timeRange.getEndDate();
            Long value = DB.query(CBIConstant.DB_ROUTE, sql, new Object[] {agentId, start, end}, rs -> {
                if (rs.next()) {
                    Object obj = rs.getObject(1);
                    return obj == null ? 0L : ((Number) obj).longValue();
                } else {
                    return 0L; // 如果没有查询到数据，返回0
                }
            });
            String timeLabel;
            if ("month".equals(granularity)) {
                new SimpleDateFormat("yyyy-MM");
                timeLabel = new SimpleDateFormat("yyyy-MM").format(timeRange.getStartDate());
            } else {
                new SimpleDateFormat("yyyy-MM-dd");
                timeLabel = new SimpleDateFormat("yyyy-MM-dd").format(timeRange.getStartDate());
            }
            AgentActivateTendDTO dto = new AgentActivateTendDTO();
            dto.setDateLabel(timeLabel);
            // Here the value is the summed use count, so this list and the one from
            // queryAgentActivateTendData share DTO shape and labels but carry different measures.
            dto.setTotalProblemNum(value);
            dto.setDate(timeRange.getEndDate());
            result.add(dto);
        }
        return result;
    }

    /**
     * 查询问题最多Top10
     */
    public static List<AgentProblemTopTenDTO> queryAgentActivateTopTen(String agentId) {
        // Grouping by both fuserid and fusername means a user recorded under two names yields two
        // rows; TOP 10 keeps at most ten by summed fusecount, with ties in no guaranteed order.
        String sql = "SELECT TOP 10 fusername, fuserid, SUM(fusecount) AS question_count " +
                " FROM t_cbi_operation_manage " +
                "WHERE fagentid = ? " +
                "GROUP BY  fuserid, fusername " +
                "ORDER BY question_count DESC";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[] {agentId}, rs -> {
            List<AgentProblemTopTenDTO> result = new ArrayList<>(16);
            while (rs.next()) {
                AgentProblemTopTenDTO agentProblemTopTenDTO = new AgentProblemTopTenDTO();
                String userName = rs.getString("fusername");
                String userId = rs.getString("fuserid");
                // The sum is read as an int, while the single-agent totals above are read as long.
                int questionCount = rs.getInt("question_count");
                agentProblemTopTenDTO.setUserName(userName);
                agentProblemTopTenDTO.setUserId(userId);
                agentProblemTopTenDTO.setProblemTotalNum(questionCount);
                result.add(agentProblemTopTenDTO);
            }
            return result;
        });
    }

    /**
     * 查询问题最多Top10， 近30天
     */
    public static List<AgentProblemTopTenDTO> queryAgentActivateTopTenLastThirtyDay(String agentId, Date startTime, Date endTime) {
        // Same ranking as queryAgentActivateTopTen, restricted to rows whose fcomputertime lies in
        // the caller's inclusive window.
        String sql = "SELECT TOP 10 fusername, fuserid, SUM(fusecount) AS question_count " +
                " FROM t_cbi_operation_manage " +
                "WHERE fagentid = ? AND fcomputertime >= ? AND fcomputertime <= ? " +
                "GROUP BY  fuserid, fusername " +
                "ORDER BY question_count DESC";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[] {agentId, startTime, endTime}, rs -> {
            List<AgentProblemTopTenDTO> result = new ArrayList<>(16);
            while (rs.next()) {
                AgentProblemTopTenDTO agentProblemTopTenDTO = new AgentProblemTopTenDTO();
                String userName = rs.getString("fusername");
                String userId = rs.getString("fuserid");
                int questionCount = rs.getInt("question_count");
                agentProblemTopTenDTO.setUserName(userName);
                agentProblemTopTenDTO.setUserId(userId);
                agentProblemTopTenDTO.setProblemTotalNum(questionCount);
                result.add(agentProblemTopTenDTO);
            }
            return result;
        });
    }


}
