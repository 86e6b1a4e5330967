// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.fileservice;

public class FileServiceFactory {
    public FileServiceFactory() {
    }
    public static FileService getAttachmentFileService() { return null; }
}
