// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    public OrmLocaleValue() {
    }
    public String getLocaleValue() { return null; }
    public String getLocaleValue_zh_CN() { return null; }
}
