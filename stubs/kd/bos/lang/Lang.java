// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.lang;

public enum Lang {
    DEFAULT;
    public static Lang get() { return null; }
}
