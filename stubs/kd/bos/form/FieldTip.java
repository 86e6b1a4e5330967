// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

/** A tip shown at a field; success false means the tip is shown as a problem. */
public class FieldTip {
    private FieldTipsLevel level;
    private FieldTipsTypes type;
    private String fieldKey;
    private String message;
    private boolean success;

    public FieldTip() {
    }
    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String message) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.message = message;
    }
    public void setSuccess(boolean success) { this.success = success; }
    public boolean isSuccess() { return success; }
    public String getFieldKey() { return fieldKey; }
    public String getMessage() { return message; }

    @Override
    public String toString() { return fieldKey + " " + (success ? "ok" : "fails") + ": " + message; }

    public static enum FieldTipsLevel {
        Info, Error;
    }
    public static enum FieldTipsTypes {
        others;
    }
}
