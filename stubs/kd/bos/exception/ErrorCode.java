// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.exception;

public class ErrorCode {
    public ErrorCode() {
    }
    public ErrorCode(String a0, String a1) {
    }
    public Object getCode() { return null; }
    public String getMessage() { return null; }
}
