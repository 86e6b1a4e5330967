// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.cache;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCacheDownloadable();

    public CacheFactory() {
    }
    public static CacheFactory getCommonCacheFactory() { return COMMON; }
    public TempFileCache getTempFileCache() { return tempFileCache; }
}
