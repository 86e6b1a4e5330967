/*
 * Serializable carrier for a change event: data source and model ids, a source name, per-field
 * SourceChangeItemDTO entries, DSL rule change events and a free-form extra map. Every field
 * starts null, and the getters hand back the stored list or map itself, so edits through them are
 * seen by every holder.
 */
package kd.ai.chatbi.common;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 数据建模变更事件内容
 */
public class SourceChangeContentDTO implements Serializable {

    private static final long serialVersionUID = -8044349898446624643L;


    private Long dataSourceId;
    private Long dataModelId;
    private String sourceName;
    /**
     * The lists, the extra map and everything inside them must be serializable, or Java
     * serialization of this object throws NotSerializableException.
     */
    private List<SourceChangeItemDTO> changes;
    private Map<String, Object> extra;
    private List<DataModelChangeEvent> dslRuleChanges;

    public List<DataModelChangeEvent> getDslRuleChanges() {
        return dslRuleChanges;
    }

    public void setDslRuleChanges(List<DataModelChangeEvent> dslRuleChanges) {
        this.dslRuleChanges = dslRuleChanges;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public void setDataModelId(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public List<SourceChangeItemDTO> getChanges() {
        return changes;
    }

    public void setChanges(List<SourceChangeItemDTO> changes) {
        this.changes = changes;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }
}
