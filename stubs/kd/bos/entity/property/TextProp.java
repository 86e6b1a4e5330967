// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp {
    public TextProp() {
    }
    public void setAlias(String a0) { }
    public void setDbIgnore(boolean a0) { }
    public void setDbType(int a0) { }
    public void setDisplayName(LocaleString a0) { }
    public void setName(String a0) { }
}
