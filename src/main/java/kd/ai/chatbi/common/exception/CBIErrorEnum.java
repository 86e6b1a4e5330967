/*
 * Holds the code strings used to build the app's business-exception error codes, one constant per
 * error kind.
 */
package kd.ai.chatbi.common.exception;

/**
 * Error codes of the app's business exceptions (kd.bos.exception.ErrorCode).
 */
public enum CBIErrorEnum {
    /**
     * A field that the privacy center masks cannot be used as a dimension.
     */
    PRIVACY_FIELDS_NOT_SUPPORTED("CBI_PRIVACY_FIELDS_NOT_SUPPORTED");

    private final String errorCode;

    CBIErrorEnum(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The string used as the error code, e.g. "CBI_PRIVACY_FIELDS_NOT_SUPPORTED".
     */
    public String getErrorCode() {
        return errorCode;
    }
}
