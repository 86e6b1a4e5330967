// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

/** Value of a multi-language text field of a DynamicObject. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }
    public OrmLocaleValue(String value) {
        super(value);
    }
}
