/*
 * A plain holder for one calculated metric of a data model, filled and read only through its
 * getters and setters. No field is checked, derived or defaulted here.
 */
package kd.ai.chatbi.common.entity;

/**
 * A calculated metric of a data model: its name, code and formula.
 */
public class computerMetricInfo {
    /**
     * Boxed Long, so it stays null until set rather than defaulting to zero.
     */
    private Long entryId;
    private String computerName;
    private String computerCode;
    /**
     * The formula is kept as the text it was given; nothing in this class parses or validates it.
     */
    private String indicatorComputer;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getComputerCode() {
        return computerCode;
    }

    public void setComputerCode(String computerCode) {
        this.computerCode = computerCode;
    }

    public String getIndicatorComputer() {
        return indicatorComputer;
    }

    public void setIndicatorComputer(String indicatorComputer) {
        this.indicatorComputer = indicatorComputer;
    }
}
