// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.fileservice;

public class FileService {
    public FileService() {
    }
    public void download(String a0, java.io.ByteArrayOutputStream a1, Object a2) { }
    public java.io.InputStream getInputStream(String a0) { return null; }
    public String upload(FileItem a0) { return null; }
}
