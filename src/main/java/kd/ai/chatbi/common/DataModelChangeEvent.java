/*
 * Describes one change to a data model's metric as a serializable event: the model id, the old and
 * new value and the kind of change. Both constructors leave agentId at its default 0, and no
 * setter exists, so every event built through them carries agent id 0.
 */
package kd.ai.chatbi.common;

import java.io.Serializable;

/**
 * A change of a data model's metric that the DSL rules of its agents must follow. With agent id 0
 * (the default) the agents are found through the data model.
 */
public class DataModelChangeEvent implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized events readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum ChangeType {
        DELETE, UPDATENAME, UPDATECONFIG
    }

    private long agentId;
    private long dataModelId;
    private String oldValue;
    private String newValue;
    private ChangeType changeType;

    /**
     * A change that names one metric (delete or config change). The rule updater reads the name
     * from the new value, so the name is kept as both old and new value.
     */
    public DataModelChangeEvent(Long dataModelId, String name, ChangeType changeType) {
        this(dataModelId, name, name, changeType);
    }

    public DataModelChangeEvent(Long dataModelId, String oldValue, String newValue, ChangeType changeType) {
        // The id arrives boxed; a null becomes 0L, because unboxing null into the primitive field
        // would throw NullPointerException.
        this.dataModelId = dataModelId == null ? 0L : dataModelId;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.changeType = changeType;
    }

    public long getAgentId() {
        return agentId;
    }

    public long getDataModelId() {
        return dataModelId;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public ChangeType getChangeType() {
        return changeType;
    }
}
