// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.cache;

public class CacheFactory {
    public CacheFactory() {
    }
    public static CacheFactory getCommonCacheFactory() { return null; }
    public TempFileCache getTempFileCache() { return null; }
}
