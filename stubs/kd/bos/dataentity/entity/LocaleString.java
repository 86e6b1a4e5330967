// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

import java.io.Serializable;

/** A text in the one language of the stand-in (zh_CN). */
public class LocaleString implements ILocaleString, Serializable {
    private String value;

    public LocaleString() {
    }
    public LocaleString(String value) {
        this.value = value;
    }
    @Override
    public String getLocaleValue() { return value; }
    public void setLocaleValue(String value) { this.value = value; }
    /**
     * Sets the single value all getters return; the platform's LocaleString keeps one text per
     * language.
     */
    public void setLocaleValue_zh_CN(String value) { this.value = value; }

    @Override
    public String toString() { return value == null ? "" : value; }
    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && java.util.Objects.equals(value, ((LocaleString) o).value);
    }
    @Override
    public int hashCode() { return java.util.Objects.hashCode(value); }
}
