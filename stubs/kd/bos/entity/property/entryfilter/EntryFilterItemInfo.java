// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property.entryfilter;

import kd.bos.entity.filter.CompareTypeEnum;

/** One condition of an entry filter: field key, value and compare type id (CompareTypeEnum). */
public class EntryFilterItemInfo {
    private String propName;
    private String value;
    private String compareType;

    public EntryFilterItemInfo() {
    }
    /** EntryFilterItemInfo(field key, value, compare type id). */
    public EntryFilterItemInfo(String propName, String value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }
    public String getPropName() { return propName; }
    public String getValue() { return value; }
    public String getCompareType() { return compareType; }

    /** Whether a row whose field holds this value passes the condition (LIKE: contains, ignoring case). */
    public boolean matches(Object fieldValue) {
        String text = fieldValue == null ? "" : String.valueOf(fieldValue);
        switch (CompareTypeEnum.getById(compareType)) {
            case LIKE: return text.toLowerCase().contains(String.valueOf(value).toLowerCase());
            case NOTLIKE: return !text.toLowerCase().contains(String.valueOf(value).toLowerCase());
            case LEFTLIKE: return text.startsWith(String.valueOf(value));
            case RIGHTLIKE: return text.endsWith(String.valueOf(value));
            case NOTEQUAL: return !text.equals(value);
            case ISNULL: return text.isEmpty();
            case ISNOTNULL: return !text.isEmpty();
            default: return text.equals(value);
        }
    }
}
