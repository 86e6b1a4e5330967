// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db;

/** A column of a table: name, comment and java.sql.Types code. */
public class FieldInfo {
    private String fieldName;
    private String fieldComment;
    private int jdbcDataType;

    public FieldInfo() {
    }
    public FieldInfo(String fieldName, String fieldComment, int jdbcDataType) {
        this.fieldName = fieldName;
        this.fieldComment = fieldComment;
        this.jdbcDataType = jdbcDataType;
    }
    public String getFieldComment() { return fieldComment; }
    public String getFieldName() { return fieldName; }
    public int getJDBCDataType() { return jdbcDataType; }
}
