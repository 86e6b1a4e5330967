/*
 * Serializable outcome of a source change run, holding a success flag, a message, and success and
 * failure details as strings. The no-arg constructor leaves all four null. success() gives true
 * with an empty message, and the two-argument form leaves both result strings null.
 */
package kd.ai.chatbi.common;

import java.io.Serializable;

public class SourceChangeResult implements Serializable {

    private static final long serialVersionUID = -8044349498946624643L;

    /**
     * A boxed Boolean that can be null, so code that unboxes it needs a value set first.
     */
    private Boolean success;

    private String message;

    private String successResults;

    private String failResults;


    public SourceChangeResult() {

    }

    public SourceChangeResult(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public SourceChangeResult(Boolean success, String message, String successResults, String failResults) {
        this.success = success;
        this.message = message;
        this.successResults = successResults;
        this.failResults = failResults;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Builds a new object on each call, so callers may set result strings on it without affecting
     * others.
     */
    public static SourceChangeResult success() {
        return new SourceChangeResult(true, "");
    }

    public String getSuccessResults() {
        return successResults;
    }

    public void setSuccessResults(String successResults) {
        this.successResults = successResults;
    }

    public String getFailResults() {
        return failResults;
    }

    public void setFailResults(String failResults) {
        this.failResults = failResults;
    }
}
