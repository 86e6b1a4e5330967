/*
 * Gathers the outcome of a batch update over agents and models. Success ids and FailureInfo
 * records are appended into four lists, one success list and one failure list per kind. The lists
 * start empty and can also be read or replaced directly. isSuccess folds them into a single
 * verdict, and toString renders all four lists as text.
 */
package kd.ai.chatbi.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AgentModelSyncResult implements Serializable {

    /** 成功更新智能体的id列表*/
    private List<Long> agentSuccessIds = new ArrayList<>();
    /** 更新智能体失败的实体信息*/
    private List<FailureInfo> agentFailures = new ArrayList<>();
    /** 成功更新模型的id列表*/
    private List<Long> modelSuccessIds = new ArrayList<>();
    /** 更新模型失败的实体信息*/
    private List<FailureInfo> modelFailures = new ArrayList<>();


    /**
     * 判断是否全部成功
     * @return 是否全部成功
     */
    public boolean isSuccess() {
        // True only when both success lists hold at least one id and both failure lists are empty;
        // e.g. agents [5] with no models attempted gives false even though nothing failed.
        return !agentSuccessIds.isEmpty() && !modelSuccessIds.isEmpty() && agentFailures.isEmpty() && modelFailures.isEmpty();
    }

    /**
     * 内部类，记录失败实体的信息
     */
    public static class FailureInfo implements Serializable{
        private Long id;
        private String reason;
        /**
         * Kind tag that addAgentFailure and addModelFailure set to "agent" or "model"; the public
         * constructor and setter accept any text.
         */
        private String type;

        public FailureInfo() {
        }

        public FailureInfo(Long id, String reason, String type) {
            this.id = id;
            this.reason = reason;
            this.type = type;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            // Prints as FailureInfo{type= agent,id=7, reason='x'}; a null field prints as null.
            return "FailureInfo{" +
                    "type= "+ type +
                    ",id=" + id +
                    ", reason='" + reason + '\'' +
                    '}';
        }
    }

    public List<Long> getAgentSuccessIds() {
        return agentSuccessIds;
    }

    /**
     * Stores the given list object instead of copying it, so later add calls write into the
     * caller's list; a null or unmodifiable list makes those add calls throw.
     */
    public void setAgentSuccessIds(List<Long> agentSuccessIds) {
        this.agentSuccessIds = agentSuccessIds;
    }

    /**
     * Appends every id in order and keeps duplicates; a null argument makes addAll throw
     * NullPointerException.
     */
    public void addAgentSuccessIds(List<Long> agentSuccessIds) {
        this.agentSuccessIds.addAll(agentSuccessIds);
    }

    public List<FailureInfo> getAgentFailures() {
        return agentFailures;
    }

    public void setAgentFailures(List<FailureInfo> agentFailures) {
        this.agentFailures = agentFailures;
    }

    public void addAgentFailures(List<FailureInfo> agentFailures) {
        this.agentFailures.addAll(agentFailures);
    }

    public List<Long> getModelSuccessIds() {
        return modelSuccessIds;
    }

    public void setModelSuccessIds(List<Long> modelSuccessIds) {
        this.modelSuccessIds = modelSuccessIds;
    }

    public List<FailureInfo> getModelFailures() {
        return modelFailures;
    }

    public void setModelFailures(List<FailureInfo> modelFailures) {
        this.modelFailures = modelFailures;
    }

    public void addModelFailures(List<FailureInfo> modelFailures) {
        this.modelFailures.addAll(modelFailures);
    }

    public void addAgentSuccess(Long id) {
        this.agentSuccessIds.add(id);
    }

    public void addAgentFailure(Long id, String reason) {
        // Wraps the id and reason with the type "agent", so callers never supply the tag
        // themselves.
        this.agentFailures.add(new FailureInfo(id, reason,"agent"));
    }

    public void addModelSuccess(Long id) {
        this.modelSuccessIds.add(id);
    }

    public void addModelFailure(Long id, String reason) {
        // Same as addAgentFailure but tags the record "model".
        this.modelFailures.add(new FailureInfo(id, reason,"model"));
    }

    @Override
    public String toString() {
        // Each list prints through its own toString, so failures appear in FailureInfo form.
        return "UpdateResult{" +
                "agentSuccessIds=" + agentSuccessIds +
                ", agentFailures=" + agentFailures +
                ", modelSuccessIds=" + modelSuccessIds +
                ", modelFailures=" + modelFailures +
                '}';
    }
}
