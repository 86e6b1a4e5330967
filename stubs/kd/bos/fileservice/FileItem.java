// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.fileservice;

import java.io.InputStream;

/** A file to upload: its name, its path in the file service and its content. */
public class FileItem {
    private String fileName;
    private String path;
    private InputStream inputStream;
    private boolean createNewFileWhenExists;

    public FileItem() {
    }
    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }
    public String getFileName() { return fileName; }
    public String getPath() { return path; }
    public InputStream getInputStream() { return inputStream; }
    public boolean isCreateNewFileWhenExists() { return createNewFileWhenExists; }
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) { this.createNewFileWhenExists = createNewFileWhenExists; }
}
