/*
 * Plain bean of one business-term row of a theme: the term, its synonyms and an enable flag.
 */
package kd.ai.chatbi.common.entity;

/**
 * A business-term row of a theme; businesstermstatus is "1" (enabled) or "0".
 */
public class DataThemeBusinessEntryDTO {
    private String businessName;
    /**
     * All synonyms share one string; any splitting happens outside this class.
     */
    private String synonyms;
    /**
     * The flag stays text, so callers compare it with "1" or "0" rather than reading a boolean.
     */
    private String businesstermstatus;

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(String synonyms) {
        this.synonyms = synonyms;
    }

    public String getBusinesstermstatus() {
        return businesstermstatus;
    }

    public void setBusinesstermstatus(String businesstermstatus) {
        this.businesstermstatus = businesstermstatus;
    }
}
