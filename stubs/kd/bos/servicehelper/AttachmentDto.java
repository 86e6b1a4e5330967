// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

public class AttachmentDto {
    public AttachmentDto() {
    }
    public String getResourcePath() { return null; }
}
