/*
 * Mutable holder of the inputs to one case-set query: the topic id, SQL text, entity and a map of
 * extra values.
 */
package kd.ai.chatbi.common.vo;

import java.util.Map;

/**
 * The parameters of a case-set query: the theme, the SQL, the data set it reads (entity) and
 * extra values such as the data set and its fields.
 */
public class ORMParamVO {
    private String topicId;
    private String sql;
    private String entity;
    private Map<String, Object> extMap;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        // The given map is kept as it is, not copied, and may be null.
        this.extMap = extMap;
    }
}
