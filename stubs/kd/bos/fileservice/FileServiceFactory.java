// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public FileServiceFactory() {
    }
    public static FileService getAttachmentFileService() { return ATTACHMENT; }
}
