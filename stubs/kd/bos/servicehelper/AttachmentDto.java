// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

/** A stored attachment: its path in the attachment file service. */
public class AttachmentDto {
    private String resourcePath;

    public AttachmentDto() {
    }
    public AttachmentDto(String resourcePath) {
        this.resourcePath = resourcePath;
    }
    public String getResourcePath() { return resourcePath; }
}
