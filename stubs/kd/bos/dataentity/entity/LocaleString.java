// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

public class LocaleString {
    public LocaleString() {
    }
    public LocaleString(String a0) {
    }
    public String getLocaleValue() { return null; }
    public void setLocaleValue(String a0) { }
}
