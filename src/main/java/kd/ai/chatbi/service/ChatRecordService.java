/*
 * Reads the question or answer text of one chat record from t_cbi_chat_record on the aidb route,
 * by request id. Both public getters go through one private query that selects a single column.
 */
package kd.ai.chatbi.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 对话记录（cbi_chat_record）中一次请求的提问与回答内容
 */
public class ChatRecordService {

    public String getFcontentProblem(String requestId) throws SQLException {
        return queryContent("fcontentproblem", requestId);
    }

    public String getFcontentAnswer(Object requestId) throws SQLException {
        return queryContent("fcontentanswer", requestId == null ? null : requestId.toString());
    }

    /**
     * A null request id returns null without touching the database. Otherwise the first matching
     * row's value is returned, or null when no row matches. column is placed into the SQL text,
     * and only the two fixed column names from the getters ever reach it.
     */
    private String queryContent(String column, String requestId) throws SQLException {
        if (requestId == null) {
            return null;
        }
        String sql = "select " + column + " from t_cbi_chat_record where frequest_id = ?";
        try (Connection connection = DB.getConnection(DBRoute.of("aidb"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, requestId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        }
    }
}
