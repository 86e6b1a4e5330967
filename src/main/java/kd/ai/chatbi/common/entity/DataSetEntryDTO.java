/*
 * Plain bean of one field row of a data set: entry id, position, number, name and
 * metric-or-dimension marker.
 */
package kd.ai.chatbi.common.entity;

/**
 * A field row of a data set: indicator is METRIC or DIMENSION.
 */
public class DataSetEntryDTO {
    private Long entryId;
    /**
     * A boxed Integer, so code that sorts rows by seq must allow for null.
     */
    private Integer seq;
    private String number;
    private String name;
    /**
     * Held as free text; nothing here restricts it to METRIC or DIMENSION.
     */
    private String indicator;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }
}
