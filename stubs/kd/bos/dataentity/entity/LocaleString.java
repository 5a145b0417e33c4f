/* Stand-in for the platform (not part of the permission module): a text per language id (zh_CN, en_US, ...);
   the locale value is the current language's text, else the zh_CN text, else any text held. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** The text in the current language. */
    public LocaleString(String value) {
        put(Lang.get().name(), value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static LocaleString fromMap(Map map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> ls.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().name());
        if (isBlank(v)) {
            v = get(Lang.zh_CN.name());
        }
        if (isBlank(v)) {
            for (String any : values()) {
                if (!isBlank(any)) {
                    return any;
                }
            }
        }
        return v;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
