// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.exception;

/** Business exception: built from a message text or from an ErrorCode. */
public class KDBizException extends KDException {
    public KDBizException() {
        super();
    }
    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
