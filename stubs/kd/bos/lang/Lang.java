// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** The language of the current request. */
    public static Lang get() { return RequestContext.get().getLang(); }
}
