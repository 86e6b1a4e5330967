// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
    default String getLocaleValue_zh_CN() { return getLocaleValue(); }
}
