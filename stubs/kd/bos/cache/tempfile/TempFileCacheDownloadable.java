// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.cache.tempfile;

import java.io.InputStream;
import kd.bos.cache.TempFileCache;

/** The temp file cache, read back by the configKey and id of a temp file URL. */
public class TempFileCacheDownloadable extends TempFileCache {
    public TempFileCacheDownloadable() {
    }
    /** get(configKey, id): the file with its name, or null when there is no such file. */
    public TempFileCacheDownloadable.Content get(String configKey, String id) {
        InputStream in = id == null ? null : open(id);
        return in == null ? null : new Content(fileName(id), in);
    }
    public static class Content {
        private final String filename;
        private final InputStream inputStream;

        public Content() {
            this(null, null);
        }
        public Content(String filename, InputStream inputStream) {
            this.filename = filename;
            this.inputStream = inputStream;
        }
        public String getFilename() { return filename; }
        public java.io.InputStream getInputStream() { return inputStream; }
    }
}
