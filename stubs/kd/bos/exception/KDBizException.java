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
    public KDBizException(ErrorCode a0, Object... args) {
        super(a0, args);
    }
    public KDBizException(Throwable cause, ErrorCode a0, Object... args) {
        super(cause, a0, args);
    }
}
