// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.cache;

public class TempFileCache {
    public TempFileCache() {
    }
    public String compress(String a0, String[] a1, int a2) { return null; }
    public Object getInputStream(String a0) { return null; }
    public void remove(String a0) { }
    public String saveAsUrl(String a0, Object a1, int a2) { return null; }
}
