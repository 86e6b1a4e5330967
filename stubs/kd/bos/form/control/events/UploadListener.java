// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterRemove(UploadEvent event) { }
    default void afterUpload(UploadEvent event) { }
    default void beforeUpload(BeforeUploadEvent event) { }
    default void upload(UploadEvent event) { }
}
