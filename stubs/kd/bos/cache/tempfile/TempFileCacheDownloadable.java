// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.cache.tempfile;

import kd.bos.cache.TempFileCache;

public class TempFileCacheDownloadable extends TempFileCache {
    public TempFileCacheDownloadable() {
    }
    public TempFileCacheDownloadable.Content get(String a0, String a1) { return null; }
    public static class Content {
        public Content() {
        }
        public String getFilename() { return null; }
        public java.io.InputStream getInputStream() { return null; }
    }
}
