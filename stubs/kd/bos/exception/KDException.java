// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.exception;

/** Host exception carrying an ErrorCode; the message is the code's message formatted with the arguments. */
public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException() {
        this.errorCode = new ErrorCode("", null);
    }
    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }
    public ErrorCode getErrorCode() { return errorCode; }

    static String format(ErrorCode code, Object[] args) {
        String text = code == null ? null : code.getMessage();
        if (text != null && args != null && args.length > 0) {
            try {
                return String.format(text, args);
            } catch (RuntimeException e) {
                return text;
            }
        }
        return text;
    }
}
