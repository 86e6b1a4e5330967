/*
 * Mutable holder of a start and end date. The constructor sets both and the setters replace them;
 * no check keeps start before end, and the Date objects are stored as passed.
 */
package kd.ai.chatbi.common;

import java.util.Date;

/**
 * A period from start to end, used for the operation statistics of an agent.
 */
public class TimeRange {
    private Date startDate;
    private Date endDate;

    public TimeRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
