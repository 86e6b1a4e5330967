/*
 * Plain bean of a knowledge record's field code, status and message, without logic.
 */
package kd.ai.chatbi.common.entity;

/**
 * A knowledge (vector) record; status follows VectorStatusEnum (2 = failed).
 */
public class Knowledge {
    private String fieldCode;
    /**
     * Boxed, so a status never set reads as null.
     */
    private Integer status;
    private String message;

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
