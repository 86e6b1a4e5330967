// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.exception;

/** An error code with its message (the message may be a %s template). */
public class ErrorCode {
    private String code;
    private String message;

    public ErrorCode() {
    }
    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
    public String getCode() { return code; }
    public String getMessage() { return message; }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
