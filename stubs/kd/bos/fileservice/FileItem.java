// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.fileservice;

public class FileItem {
    public FileItem() {
    }
    public FileItem(String a0, String a1, Object a2) {
    }
    public void setCreateNewFileWhenExists(boolean a0) { }
}
