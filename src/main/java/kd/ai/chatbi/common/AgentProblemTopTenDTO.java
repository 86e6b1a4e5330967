/*
 * Carries one user's id, name and question count for an agent's top-ten list, as a plain bean
 * without logic.
 */
package kd.ai.chatbi.common;

/**
 * One of the users who asked an agent the most questions (top ten), from t_cbi_operation_manage.
 */
public class AgentProblemTopTenDTO {
    private String userId;
    private String userName;
    /**
     * A primitive int, so a count never set reads as 0.
     */
    private int problemTotalNum;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getProblemTotalNum() {
        return problemTotalNum;
    }

    public void setProblemTotalNum(int problemTotalNum) {
        this.problemTotalNum = problemTotalNum;
    }
}
