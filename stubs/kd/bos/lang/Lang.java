/* Stand-in for the platform (not part of the permission module): the languages; get() is the current
   thread's language from RequestContext. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
