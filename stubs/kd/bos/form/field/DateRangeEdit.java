// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

/** A date range editor over two date fields: by default <key>_startdate and <key>_enddate. */
public class DateRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public DateRangeEdit() {
    }
    public String getEndDateFieldKey() { return endDateFieldKey != null ? endDateFieldKey : getKey() + "_enddate"; }
    public void setEndDateFieldKey(String key) { this.endDateFieldKey = key; }
    public String getStartDateFieldKey() { return startDateFieldKey != null ? startDateFieldKey : getKey() + "_startdate"; }
    public void setStartDateFieldKey(String key) { this.startDateFieldKey = key; }
}
