// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException() {
    }
    public KDBizException(Object a0) {
    }
    public ErrorCode getErrorCode() { return null; }
}
