// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterRemove(UploadEvent a0) { }
    default void afterUpload(UploadEvent a0) { }
    default void beforeUpload(BeforeUploadEvent a0) { }
    default void upload(UploadEvent a0) { }
}
