/*
 * Holds one point of an activity trend: the count of active users and the count of questions for a
 * date, plus a display label for its time span, as a plain mutable bean with no checks.
 */
package kd.ai.chatbi.common;

import java.util.Date;

/**
 * 趋势图的DTO
 *
 */
public class AgentActivateTendDTO {
    //活跃用户数
    private Long totalUserNum;
    //提问数
    private Long totalProblemNum;
    //日期
    private Date date;
    //时间段名字
    private String dateLabel;

    public String getDateLabel() {
        return dateLabel;
    }

    public void setDateLabel(String dateLabel) {
        this.dateLabel = dateLabel;
    }

    public Long getTotalUserNum() {
        return totalUserNum;
    }

    public void setTotalUserNum(Long totalUserNum) {
        this.totalUserNum = totalUserNum;
    }

    public Long getTotalProblemNum() {
        return totalProblemNum;
    }

    public void setTotalProblemNum(Long totalProblemNum) {
        this.totalProblemNum = totalProblemNum;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it also changes this point's
     * date.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
