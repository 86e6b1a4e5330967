/*
 * Plain bean of one field row of a theme, linking it to a data-set field through fieldId and
 * carrying its number, names, type, synonyms and status. All values are stored as given.
 */
package kd.ai.chatbi.common.entity;

/**
 * A field row of a theme: indicator is METRIC or DIMENSION, status enable or disable; fieldId is the entry id of the data-set field it stands for.
 */
public class DataThemeFieldEntryDTO {
    /**
     * The row's own entry id, separate from fieldId, which points at the data-set field.
     */
    private Long entryId;
    private Long fieldId;
    private String number;
    private String name;
    private String originName;
    private String indicator;
    /**
     * One string for all synonyms, as in the business-term rows.
     */
    private String synonyms;
    /**
     * Free text; nothing here limits it to enable or disable.
     */
    private String status;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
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

    public String getOriginName() {
        return originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }

    public String getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(String synonyms) {
        this.synonyms = synonyms;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
