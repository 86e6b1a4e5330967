// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException() {
    }
    public KDException(ErrorCode a0) {
    }
    public KDException(CloneNotSupportedException a0, ErrorCode a1) {
    }
    public ErrorCode getErrorCode() { return null; }
}
