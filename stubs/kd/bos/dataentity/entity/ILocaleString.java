// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    default String getLocaleValue() { return null; }
    default String getLocaleValue_zh_CN() { return null; }
}
